/*
 * Tests RuntimeTypeAdapter, built from a Gson, that Gson's adapter for a declared base class, and
 * the class itself. Writing a subclass value emits the subclass's fields, and null writes as the
 * JSON literal null. Reading goes through the base-class adapter. The second test shows when a
 * registered hand-written adapter is chosen over the reflective one.
 */
package app.json.typeadapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RuntimeTypeAdapterTest {

    static class Animal {
        String name;
    }

    static class Dog extends Animal {
        int barks;
    }

    /** A hand-written adapter that writes only a marker. */
    static class Marker<T> extends TypeAdapter<T> {
        final String mark;

        Marker(String mark) {
            this.mark = mark;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.value(mark);
        }

        @Override
        public T read(JsonReader in) throws IOException {
            in.skipValue();
            return null;
        }
    }

    private static Dog rex() {
        Dog dog = new Dog();
        dog.name = "Rex";
        dog.barks = 3;
        return dog;
    }

    private static <T> RuntimeTypeAdapter<T> adapter(Gson gson, Class<T> base) {
        return new RuntimeTypeAdapter<>(gson, gson.getAdapter(base), base);
    }

    @Test
    public void writesTheRuntimeClassAndReadsThroughTheDelegate() throws IOException {
        RuntimeTypeAdapter<Animal> animals = adapter(new Gson(), Animal.class);

        // The JSON is compared as parsed trees, so field order does not matter. The barks field
        // exists only on Dog, so its presence shows that the runtime class's adapter wrote the
        // value.
        assertEquals(JsonParser.parseString("{\"name\":\"Rex\",\"barks\":3}"),
                JsonParser.parseString(animals.toJson(rex())));
        assertEquals("null", animals.toJson(null));

        Animal read = animals.fromJson("{\"name\":\"Rex\",\"barks\":3}");
        // The JSON carries no type tag, so reading cannot recover Dog. The Animal adapter skips
        // the unknown barks field and yields a plain Animal.
        assertSame(Animal.class, read.getClass());
        assertEquals("Rex", read.name);
    }

    @Test
    public void aHandWrittenAdapterWinsOverAReflectiveOne() {
        // one registered for the declared class is kept for a subclass value
        Gson forBase = new GsonBuilder().registerTypeAdapter(Animal.class, new Marker<Animal>("base")).create();
        // In this Gson, Dog has only a reflective adapter. The hand-written one registered for
        // Animal is therefore kept and writes its marker instead of Rex's fields.
        assertEquals("\"base\"", adapter(forBase, Animal.class).toJson(rex()));

        // one registered for the runtime class is taken
        Gson forDog = new GsonBuilder().registerTypeAdapter(Dog.class, new Marker<Dog>("dog")).create();
        // When the runtime class has its own registered adapter, that adapter is used even though
        // the declared class is Animal.
        assertEquals("\"dog\"", adapter(forDog, Animal.class).toJson(rex()));
    }
}
