// Stand-in for asmack's AndroidConnectionConfiguration (asmack is not served; smack 3.2.1 is):
// a smack ConnectionConfiguration with the constructor the app calls.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String host, int port, String serviceName) {
		super(host, port, serviceName);
	}
}
