/*
 * Turns XMPP and network exceptions into user-facing text. Connection failures map to one string
 * resource, and stanza errors go through a lookup of known error extension names with fallbacks to
 * the error's own texts. Other Smack exceptions are unwrapped to their cause, and anything left is
 * reported as class name plus message.
 */
package com.quarano.vega.utils;

import android.content.Context;

import com.quarano.vega.R;
import com.quarano.vega.utils.logging.Log;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.AbstractError;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;

public class ExceptionUtils {

	public static String mapExceptionToMessage(Throwable e, Context context) {
		if (e instanceof ConnectException
				|| e instanceof SmackException.ConnectionException
				|| e instanceof SmackException.NoResponseException
				|| e instanceof SmackException.NotConnectedException) {
			return context.getString(R.string.connection_error);
		} else if (e instanceof XMPPException.XMPPErrorException) {
			// Can return null when the error has no known extension, no descriptive text and no
			// condition text.
			return mapErrorStanza(((XMPPException.XMPPErrorException) e).getXMPPError(),
					context);
		} else if (e instanceof SmackException) {
			// A SmackException without a cause falls through to the class-name fallback below.
			if (e.getCause() != null) {
				return mapExceptionToMessage(e.getCause(), context);
			}
		}
		return e.getClass().getName() + " " + e.getMessage();
	}

	/**
	 * Unlike the StanzaError overload, returns null rather than the error's own texts when no
	 * extension matches.
	 */
	public static String mapErrorStanza(Stanza stanza, Context context) {
		if (stanza.getError() == null) {
			return null;
		}
		Integer ruid = mapErrorStanza(stanza.getError());
		if (ruid == null) {
			return null;
		}
		return context.getString(ruid);
	}

	public static String mapErrorStanza(StanzaError error, Context context) {
		if (error == null) {
			return null;
		}
		Integer ruid = mapErrorStanza(error);
		// Order of preference: mapped resource, then the descriptive text, then the condition
		// text, then null.
		if (ruid == null && error.getDescriptiveText() != null) {
			return error.getDescriptiveText();
		}
		if (ruid == null && error.getConditionText() != null) {
			return error.getConditionText();
		}
		if (ruid == null) {
			return null;
		}
		return context.getString(ruid);
	}

	public static Integer mapErrorStanza(StanzaError err) {
		try {
			// the extension elements are not exposed, read them via reflection
			Field field = AbstractError.class.getDeclaredField("extensions");
			// Needed because the field is not public; if it is absent or unreadable, the exception
			// is logged below and null is returned.
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			List<ExtensionElement> fields = (List<ExtensionElement>) field
					.get(err);
			// The first recognised extension name decides the result; unknown names are skipped.
			for (ExtensionElement subErr : fields) {
				String name = subErr.getElementName();
				if (name.equals("otp-verify-error")
						|| name.equals("otp-invalid")
						|| name.equals("otp-expired")
						|| name.equals("otp-not-found")
						|| name.equals("otp-blocked")) {
					return R.string.otp_verify_error;
				} else if (name.equals("invalid-user")) {
					return R.string.ad_invalid_user;
				}
			}

		} catch (Exception e) {
			Log.e("ExceptionUtils", e.getMessage(), e);
		}
		return null;
	}
}
