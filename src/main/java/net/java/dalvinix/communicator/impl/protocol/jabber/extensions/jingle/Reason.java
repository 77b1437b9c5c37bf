package net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle;

/**
 * Reasons for ending a session (XEP-0166). toString gives the element name written inside
 * &lt;reason/&gt;.
 */
public enum Reason
{
  ALTERNATIVE_SESSION("alternative-session"),
  BUSY("busy"),
  CANCEL("cancel"),
  CONNECTIVITY_ERROR("connectivity-error"),
  DECLINE("decline"),
  FAILED_TRANSPORT("failed-transport"),
  SUCCESS("success"),
  TIMEOUT("timeout");

  private final String reasonValue;

  private Reason(String reasonValue)
  {
    this.reasonValue = reasonValue;
  }

  @Override
  public String toString()
  {
    return reasonValue;
  }

  /**
   * Returns the reason with the given element name.
   * @throws IllegalArgumentException for an unknown name.
   */
  public static Reason parseString(String reasonValueStr)
  {
    for (Reason value : values())
      if (value.toString().equals(reasonValueStr))
        return value;

    throw new IllegalArgumentException(reasonValueStr + " is not a valid reason value");
  }
}
