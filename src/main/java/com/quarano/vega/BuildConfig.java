/**
 * Hand-written in place of the build-generated BuildConfig (this project has no Gradle build).
 * The settings that point at a server are read from system properties, so one build can run
 * against any machine:
 *   vega.host          address of the XMPP, file and STUN/TURN servers (default 127.0.0.1)
 *   vega.registration  "ad" registers through Active Directory, anything else by SMS code
 *   vega.groupcalls    "janus" makes group calls in Janus video rooms (gateway at vega.janus, by default
 *                      http://HOST:8088/janus, the REST interface), "disabled" hides them, anything else makes them P2P
 *   vega.turn.user, vega.turn.credential  TURN account, empty by default
 *   vega.debug         "true" makes a debug build (Smack logs each stanza)
 */
package com.quarano.vega;

import com.quarano.vega.groupcalls.parametrization.DisabledGroupCallsFactory;
import com.quarano.vega.groupcalls.parametrization.GroupCallsFactory;
import com.quarano.vega.groupcalls.parametrization.JanusGroupCallsFactory;
import com.quarano.vega.groupcalls.parametrization.P2PGroupCallsFactory;
import com.quarano.vega.login.ADRegistrationStrategy;
import com.quarano.vega.login.RegistrationStrategy;
import com.quarano.vega.login.SMSOTPRegistrationStrategy;
import com.quarano.vega.utils.network.ConnectionStrategy;
import com.quarano.vega.utils.network.TrustStoreConnectionStrategy;
import com.quarano.vega.xmpp.DomainHostnameVerifier;

import javax.net.ssl.HostnameVerifier;

public final class BuildConfig {
  /** Two parts of the app key that AccountAuthenticator requires from other apps. */
  public static final byte[][] APPLICATION_KEY = {
      {116, 66, 119, -67, -83, -17, 93, -73, -52, 48, 11, 75, -35, -100, 126, 87,
          -25, 20, 82, 105, 33, 17, -51, 82, -14, -126, 106, 4, -60, -107, 73, 123},
      {-9, 13, 122, 91, -53, -95, 14, 24, 126, 6, -72, 50, 63, 55, -71, 36,
          -80, 94, -128, 106, -58, -10, -10, -103}};
  public static final boolean DEBUG = Boolean.getBoolean("vega.debug");
  public static final String HOST_IP = System.getProperty("vega.host", "127.0.0.1");
  public static final ConnectionStrategy CONNECTION_STRATEGY = new TrustStoreConnectionStrategy();
  public static final GroupCallsFactory GROUP_CALLS_FACTORY = "janus".equals(System.getProperty("vega.groupcalls"))
      ? new JanusGroupCallsFactory().setServer(System.getProperty("vega.janus", "http://" + HOST_IP + ":8088/janus"))
      : "disabled".equals(System.getProperty("vega.groupcalls")) ? new DisabledGroupCallsFactory() : new P2PGroupCallsFactory();
  public static final String[][] ICE_SERVERS = {
      {"stun:" + HOST_IP + ":3478", "", ""},
      {"turn:" + HOST_IP + ":3478", System.getProperty("vega.turn.user", ""), System.getProperty("vega.turn.credential", "")}};
  public static final RegistrationStrategy REGISTRATION_STRATEGY = "ad".equals(System.getProperty("vega.registration"))
      ? new ADRegistrationStrategy() : new SMSOTPRegistrationStrategy();
  public static final HostnameVerifier XMPP_CONNECTION_HOST_NAME_VERIFIER = new DomainHostnameVerifier("xmpp-domain.example");

  private BuildConfig() {
  }
}
