/*
 * Wraps a Gson type adapter so that writing can serialize a value by its runtime class rather than
 * its declared type. Reading always goes straight to the delegate. Writing resolves the runtime
 * type, fetches that type's adapter from the shared Gson instance, and picks between it and the
 * delegate.
 */
package app.json.typeadapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
    public final Gson gson;
    public final Type baseType;
    public final TypeAdapter<T> delegate;

    public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegate, Type baseType) {
        this.gson = gson;
        this.delegate = delegate;
        this.baseType = baseType;
    }

    public final Type resolveType(Type type, Object value) {
        // Switches to the value's class only for a non-null value whose declared type is Object, a
        // type variable or a plain Class; for example, Object.class with the value "abc" gives
        // String.class, while a parameterized type is kept.
        return (value == null || (type != Object.class && !(type instanceof TypeVariable) && !(type instanceof Class))) ? type : value.getClass();
    }

    @Override
    public T read(JsonReader jsonReader) throws IOException {
        return this.delegate.read(jsonReader);
    }

    @Override
    public void write(JsonWriter jsonWriter, T value) throws IOException {
        TypeAdapter<T> typeAdapter = this.delegate;
        Type runtimeType = resolveType(this.baseType, value);
        // If the resolved type equals the base type, the delegate is used unchanged.
        if (runtimeType != this.baseType) {
            TypeAdapter<T> adapter = (TypeAdapter<T>) this.gson.getAdapter(TypeToken.get(runtimeType));
            // Prefer a non-reflective declared adapter over a reflective runtime one
            if (!(adapter instanceof ReflectiveTypeAdapterFactory.Adapter) || (typeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
                typeAdapter = adapter;
            }
        }
        typeAdapter.write(jsonWriter, value);
    }
}
