/*
 * Compresses responses for clients that accept gzip by handing the chain a response wrapper. The
 * wrapper opens one GZIPOutputStream over the real output stream on the first getWriter or
 * getOutputStream call, and both paths write through it. After the chain returns, finish flushes
 * the writer and writes the gzip trailer.
 */
package org.ralberex.web.gzip;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Compresses the response with gzip when the request's Accept-Encoding has gzip.
 */
public class GZIPFilter implements Filter {
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String accept = ((HttpServletRequest) request).getHeader("Accept-Encoding");
		// A plain substring check; any Accept-Encoding value that contains gzip qualifies, and
		// other requests pass through untouched.
		if (accept == null || accept.indexOf("gzip") < 0) {
			chain.doFilter(request, response);
			return;
		}
		GZIPResponseWrapper wrapper = new GZIPResponseWrapper((HttpServletResponse) response);
		chain.doFilter(request, wrapper);
		// Must run after the chain, or buffered writer text and the gzip trailer are never
		// written; an exception from the chain skips it.
		wrapper.finish();
	}

	/** Writes through the writer or the stream into one gzip stream, opened on the first write. */
	static class GZIPResponseWrapper extends HttpServletResponseWrapper {
		GZIPOutputStream gzip;
		ServletOutputStream stream;
		PrintWriter writer;

		GZIPResponseWrapper(HttpServletResponse response) {
			super(response);
		}

		private GZIPOutputStream gzip() throws IOException {
			if (gzip == null) {
				// The header is added only when output starts, so a response with no body goes out
				// uncompressed and without the header.
				addHeader("Content-Encoding", "gzip");
				gzip = new GZIPOutputStream(getResponse().getOutputStream());
			}
			return gzip;
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (stream == null) {
				final GZIPOutputStream out = gzip();
				stream = new ServletOutputStream() {
					public void write(int b) throws IOException {
						out.write(b);
					}
					public void write(byte[] b, int off, int len) throws IOException {
						out.write(b, off, len);
					}
					public boolean isReady() {
						return true;
					}
					public void setWriteListener(WriteListener listener) {
					}
				};
			}
			return stream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (writer == null) {
				// Encodes with the response's character encoding, so that encoding must be set
				// before the first getWriter call.
				writer = new PrintWriter(new OutputStreamWriter(gzip(), getCharacterEncoding()));
			}
			return writer;
		}

		// 压缩后长度不同，不转发原长度
		@Override
		public void setContentLength(int len) {
		}
		@Override
		public void setContentLengthLong(long len) {
		}

		void finish() throws IOException {
			if (writer != null)
				writer.flush();
			if (gzip != null)
				gzip.finish();
		}
	}
}
