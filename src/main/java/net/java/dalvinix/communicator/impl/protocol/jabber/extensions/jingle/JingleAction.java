package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Jingle actions (XEP-0166). toString gives the value of the action attribute.
 */
public enum JingleAction
{
  CONTENT_ADD("content-add"),
  CONTENT_REMOVE("content-remove"),
  SESSION_ACCEPT("session-accept"),
  SESSION_INFO("session-info"),
  SESSION_INITIATE("session-initiate"),
  SESSION_TERMINATE("session-terminate"),
  TRANSPORT_INFO("transport-info");

  private final String actionName;

  private JingleAction(String actionName)
  {
    this.actionName = actionName;
  }

  @Override
  public String toString()
  {
    return actionName;
  }

  /**
   * Returns the action with the given attribute value.
   * @throws IllegalArgumentException for an unknown value.
   */
  public static JingleAction parseString(String actionStr)
  {
    for (JingleAction value : values())
      if (value.toString().equals(actionStr))
        return value;

    throw new IllegalArgumentException(actionStr + " is not a valid jingle action");
  }
}
