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
  EXPIRED("expired"),
  FAILED_APPLICATION("failed-application"),
  FAILED_TRANSPORT("failed-transport"),
  GENERAL_ERROR("general-error"),
  GONE("gone"),
  INCOMPATIBLE_PARAMETERS("incompatible-parameters"),
  MEDIA_ERROR("media-error"),
  SECURITY_ERROR("security-error"),
  SUCCESS("success"),
  TIMEOUT("timeout"),
  UNSUPPORTED_APPLICATIONS("unsupported-applications"),
  UNSUPPORTED_TRANSPORTS("unsupported-transports");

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
