package com.quarano.vega.roster;

/**
 * Cached display name of a jid in RosterRepositoryImpl's name map.
 */
class NameContainer {
    private final String name;

    NameContainer(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
