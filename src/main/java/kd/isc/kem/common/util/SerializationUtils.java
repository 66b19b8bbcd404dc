/*
 * Deep-copies a Serializable object by writing it into an in-memory byte array with Java
 * serialization and reading it back.
 */
package kd.isc.kem.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.isc.kem.common.exception.KemCommonError;
import kd.isc.kem.common.exception.KemException;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * A deep copy made by Java serialization; null for null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T clone(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The output stream is closed before its bytes are taken, which flushes its buffered
            // data into the array; reading earlier could miss the tail.
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                // The cast assumes the object read back has the written object's type.
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            // Also reached when some object reachable from the argument is not serializable, since
            // that surfaces as an IOException.
            throw new KemException(e, KemCommonError.CommonError, "cannot clone " + object.getClass().getName() + ": " + e);
        }
    }
}
