/*
 * Copies the whole request body into memory once, in the constructor. Each getInputStream or
 * getReader call then hands out a new stream over that copy, so a filter can read the body and the
 * endpoint after it can read it again from the start.
 */
package com.calretor.mirror.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Keeps the request body in memory so that it can be read again downstream.
 */
public class BufferedServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public BufferedServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Form fields are parsed from the body first, so getParameter still finds them.
        request.getParameterMap();
        // The container's own stream is used up here; from now on only the copies below carry the
        // body.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    @Override
    public ServletInputStream getInputStream() {
        // A fresh stream per call, so every reader starts at the first byte rather than where an
        // earlier reader stopped.
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // True once all bytes are read, and true at once for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        String encoding = getCharacterEncoding();
        // Without a declared encoding, the bytes are decoded as ISO-8859-1, the servlet default.
        Charset charset = encoding == null ? StandardCharsets.ISO_8859_1 : Charset.forName(encoding);
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }
}
