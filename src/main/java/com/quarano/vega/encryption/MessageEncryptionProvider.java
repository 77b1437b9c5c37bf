/*
 * Empty interface; it declares no methods or constants.
 */
package com.quarano.vega.encryption;

public interface MessageEncryptionProvider {

}
