// Stand-in for org.apache.harmony.javax.security.sasl.SaslException from aSmack, the Android
// repackaging of Smack, which no registry serves (it is not on Maven Central). The app only
// catches it after XMPPConnection.login, which declares IOException; extending IOException lets
// every catch site compile (it is caught before, and apart from, XMPPException and IOException).
// The Smack on the classpath never throws this class: a SASL failure there arrives as
// javax.security.sasl.SaslException, another IOException, so it reaches the IOException catch.
package org.apache.harmony.javax.security.sasl;

import java.io.IOException;

public class SaslException extends IOException {
	private static final long serialVersionUID = 1L;

	public SaslException() {
	}

	public SaslException(String detail) {
		super(detail);
	}

	public SaslException(String detail, Throwable cause) {
		super(detail, cause);
	}
}
