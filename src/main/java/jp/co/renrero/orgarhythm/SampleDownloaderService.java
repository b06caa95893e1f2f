/*
 * Gives the expansion-file downloader service its licensing public key, a salt and an alarm
 * receiver class through overrides of DownloaderService.
 */
package jp.co.renrero.orgarhythm;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.security.SecureRandom;

public class SampleDownloaderService extends DownloaderService 
{
    private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlYDM6q4fNSmJE5bla0TJ1wUC71oBI13gsWMmA3fb6xFzLeHbkPaievWsdYks+IVwt10G1dM/jqj2NPH6gF/qQ2QVHDOeUMBkeVNJk2A4u5rtPlCs57E06OG6+noFHVuJq2Y8dLDFyyr7uS0NFFkUZK3UtL/eyC1s2hb2FhAJNufbrQZTDv6s0ndD3ETXVB78CMx3y0L91BQwLBnHzVDGrOryOmAynmlHrGgrx90MxOqwaaZr6++ghf0AhYH2S0ux/jVN+LyM2Tqb5EJAlqar6yBK0zSvrKROrs2WsWj+fIKkwmGpYY51KV9QDg8tQDuJoE0Zlo3LmMfbMxwL71u/WwIDAQAB";
	/**
	 * A 20-byte array shared by every instance. getSALT returns this same array, not a copy, so
	 * the value stays the same until the process restarts.
	 */
	private static final byte[] SALT = new byte[20];

	// filled with random bytes once when the class is loaded
	static
	{
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(SALT);
	}

	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT()
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName()
	{
		// The receiver is identified by its fully qualified class name.
		return SampleAlarmReceiver.class.getName();
	}
}
