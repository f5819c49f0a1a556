/*
 * Round-trips Java objects through standard serialization and Base64 text. toByteSerialized writes
 * an object graph and deSerializedBytes reads it back. Both methods rethrow checked exceptions as
 * unchecked ones, so callers need no throws clause.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * 对象序列化为字符串（Base64），便于存入表格用户对象
 */
public final class ObjectSerialUtil {

    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object obj) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // An object that is not Serializable raises NotSerializableException, which is
            // rethrown as UncheckedIOException.
            out.writeObject(obj);
            // The flush pushes buffered block data into the byte stream, and the bytes are read
            // before try-with-resources closes the streams.
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The input must be Base64 text from toByteSerialized; text the decoder rejects throws
     * IllegalArgumentException, and a class missing from the classpath surfaces as
     * IllegalStateException.
     */
    public static Object deSerializedBytes(String data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
