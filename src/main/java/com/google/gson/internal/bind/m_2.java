package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps a delegate adapter and, when writing, may switch to the adapter for the value's runtime
 * type so subclass fields are written. Reading always goes to the delegate, since no runtime value
 * exists yet.
 */
final class m_2<T> extends TypeAdapter<T> {

    private final Gson a;
    private final TypeAdapter<T> b;
    private final Type c;

    m_2(final Gson gson, final TypeAdapter<T> delegate, final Type declaredType) {
        this.a = gson;
        this.b = delegate;
        this.c = declaredType;
    }

    /**
     * Pick a Type corresponding to the more specific of {@code declaredType} and {@code value}'s type.
     */
    private static Type e(final Type declaredType, final Object value) {
        // Only a plain class or type variable is replaced. A parameterized or array type is kept,
        // because getClass() would drop its type arguments.
        if (value != null && (declaredType instanceof Class<?> || declaredType instanceof TypeVariable)) {
            return value.getClass();
        }
        return declaredType;
    }

    // Follows the delegates and checks whether the innermost adapter is reflective
    private static boolean f(TypeAdapter<?> typeAdapter) {
        // The identity check stops the walk when an adapter returns itself, which would otherwise
        // loop forever.
        while (typeAdapter instanceof l_2) {
            final TypeAdapter<?> next = ((l_2) typeAdapter).e();
            if (next == typeAdapter) {
                break;
            }
            typeAdapter = next;
        }
        return typeAdapter instanceof k_2.c_2;
    }

    @Override
    public T read(final i3.a_2 reader) throws IOException {
        return b.read(reader);
    }

    @Override
    @SuppressWarnings("unchecked") // runtime type of value and T are the same
    public void write(final i3.c_2 writer, final T value) throws IOException {
        TypeAdapter<T> chosen = b;
        final Type runtimeType = e(c, value);
        // Identity comparison is enough here, since e returns the declared type object itself when
        // no switch applies.
        if (runtimeType != c) {
            final TypeAdapter<?> runtimeTypeAdapter = a.getAdapter(TypeToken.get(runtimeType));
            // Any non-reflective runtime adapter wins. A reflective one is used only if the
            // declared adapter is reflective as well.
            if (!(runtimeTypeAdapter instanceof k_2.c_2)) {
                // The user registered a type adapter for the runtime type, so we will use
                // that
                chosen = (TypeAdapter<T>) runtimeTypeAdapter;
            } else if (!f(b)) {
                // The user registered a type adapter for Base class, so we prefer it over
                // the reflective type adapter for the runtime type
                chosen = b;
            } else {
                // Both adapters are reflective, so we prefer the adapter for the runtime type
                chosen = (TypeAdapter<T>) runtimeTypeAdapter;
            }
        }
        chosen.write(writer, value);
    }
}
