package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN engine's config parser (see OpenVPNService): reads the first
 * "remote host [port]" line of an OpenVPN config, the only part that this stand-in engine uses.
 */
public class ConfigParser {
    private static final String DEFAULT_PORT = "1194";

    private String serverName;
    private String serverPort;

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        // Stops at the first remote; the real parser reads every option.
        while (serverName == null && (line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) {
                serverName = words[1];
                serverPort = words.length > 2 ? words[2] : DEFAULT_PORT;
            }
        }
        if (serverName == null) {
            throw new ConfigParseError("No remote line in the config");
        }
    }

    public VpnProfile convertProfile() {
        return new VpnProfile(serverName, serverPort);
    }
}
