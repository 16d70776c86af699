package com.dorretix.utils;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server chain whose certificates are valid, each signed by the next, and which ends in
 * one of the given roots (or in a certificate that one of them signed).
 */
public class OwnTrustManager implements X509TrustManager {

	private final X509Certificate[] trustedRoots;

	public OwnTrustManager(X509Certificate[] trustedRoots) {
		this.trustedRoots = (trustedRoots == null) ? new X509Certificate[0] : trustedRoots;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		throw new CertificateException("Client certificates are not accepted");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (chain == null || chain.length == 0) {
			throw new CertificateException("Empty certificate chain");
		}
		try {
			for (int i = 0; i < chain.length; i++) {
				chain[i].checkValidity();
				if (i + 1 < chain.length) {
					chain[i].verify(chain[i + 1].getPublicKey());
				}
			}
		} catch (Exception e) {
			throw new CertificateException(e);
		}
		X509Certificate last = chain[chain.length - 1];
		for (X509Certificate root : trustedRoots) {
			if (root == null) {
				continue;
			}
			if (root.equals(last)) {
				return;
			}
			try {
				last.verify(root.getPublicKey());
				return;
			} catch (Exception e) {
				// not signed by this root
			}
		}
		throw new CertificateException("Server certificate is not trusted");
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustedRoots.clone();
	}
}
