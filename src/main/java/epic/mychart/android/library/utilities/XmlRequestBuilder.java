package epic.mychart.android.library.utilities;

import android.content.ContentResolver;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;

import epic.mychart.android.library.messages.Attachment;

/**
 * Writes the XML body of a request in a service's namespace: the root element declares it, and
 * every element is in it.
 */
public class XmlRequestBuilder {
    private final XmlSerializer serializer = Xml.newSerializer();
    private final String namespace;
    /**
     * A StringWriter until setWriter replaces it; toString reads whichever writer is set.
     */
    private Writer writer = new StringWriter();
    private boolean rootWritten;

    public XmlRequestBuilder(CustomAsyncTask.Namespace namespace) {
        this.namespace = namespace.getUri();
    }

    /**
     * Writes to the writer instead of into the string that {@link #toString()} returns; set it
     * before {@link #startDocument()}.
     */
    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    public void startDocument() throws IOException {
        // The output is bound here, so a writer set after this call is not used.
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);
    }

    public void startElement(String name) throws IOException {
        if (!rootWritten) {
            // Declared once, before the root's start tag, so the root carries xmlns and every
            // later element in the namespace is written without a prefix.
            serializer.setPrefix("", namespace);
            rootWritten = true;
        }
        serializer.startTag(namespace, name);
    }

    public void endElement(String name) throws IOException {
        serializer.endTag(namespace, name);
    }

    /**
     * An element holding the value as text; a null value gives an empty element.
     */
    public void addElement(String name, String value) throws IOException {
        startElement(name);
        if (value != null) {
            serializer.text(value);
        }
        endElement(name);
    }

    /**
     * Writes the attachment's content as base-64 text of the current element, a chunk at a time,
     * so that a large file is never held whole.
     *
     * @param chunkSize the bytes encoded at a time, a multiple of 3 so that the pieces join into one
     *                  base-64 text; at most the buffer's length
     */
    public void writeBase64(ContentResolver resolver, int chunkSize, byte[] buffer, Attachment attachment) throws IOException {
        // With a multiple of 3, every full chunk encodes without "=" padding, so the pieces read
        // as one text: 3072 bytes give 4096 characters.
        if (chunkSize % 3 != 0 || chunkSize > buffer.length) {
            throw new IllegalArgumentException("chunk size " + chunkSize);
        }
        try (InputStream in = resolver.openInputStream(attachment.getUri())) {
            if (in == null) {
                throw new FileNotFoundException(String.valueOf(attachment.getUri()));
            }
            while (true) {
                int filled = 0;
                // read may return fewer bytes than asked; filling the whole chunk keeps every
                // piece but the last a multiple of 3.
                for (int n; filled < chunkSize && (n = in.read(buffer, filled, chunkSize - filled)) > 0; ) {
                    filled += n;
                }
                if (filled > 0) {
                    // NO_WRAP keeps line breaks out of the element's text.
                    serializer.text(Base64.encodeToString(buffer, 0, filled, Base64.NO_WRAP));
                }
                // A short chunk means the stream ended. A file made of whole chunks ends with an
                // empty read that writes nothing, and an empty file writes nothing at all.
                if (filled < chunkSize) {
                    return;
                }
            }
        }
    }

    public void endDocument() throws IOException {
        serializer.endDocument();
    }

    public void flush() throws IOException {
        serializer.flush();
    }

    /**
     * The document written so far, when no other writer was set.
     */
    @Override
    public String toString() {
        try {
            // The serializer buffers, so without this flush the string would lack the latest
            // output.
            serializer.flush();
        } catch (IOException ignored) {
            // a string writer does not fail
        }
        return writer.toString();
    }
}
