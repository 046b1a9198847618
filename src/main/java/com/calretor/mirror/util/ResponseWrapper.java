/*
 * Stands in for the real response while downstream runs. Bytes written through getOutputStream or
 * getWriter land in one in-memory buffer, and getContent returns them afterwards.
 */
package com.calretor.mirror.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Collects the body that downstream writes instead of sending it. Status, headers and content type
 * still go to the wrapped response.
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    /**
     * Shared by every output stream handed out and by the writer, so both paths fill the same
     * bytes.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                buffer.write(b, off, len);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Built on first use with the encoding the response has at that moment. A later change
            // of encoding does not reach this writer, and later calls return the same one.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    /**
     * What downstream wrote, through the output stream or the writer.
     */
    public byte[] getContent() {
        if (writer != null) {
            // Characters written through the writer may still sit in its encoder; without this
            // flush they would be missing from the returned bytes.
            writer.flush();
        }
        return buffer.toByteArray();
    }
}
