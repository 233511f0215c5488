// Stand-in for the AAC decoder library's icy: URL handler (not served here): opens icy links as
// the plain HTTP they are.
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class IcyURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        // Returns a plain HTTP connection; the library's handler returns its own connection that
        // also reads "ICY 200" replies.
        return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
    }
}
