/*
 * Host stand-in: launcher. Does what the CAD host does and no more: loads the stand-in natives (libpstub),
 * creates InProcController(cadenasData, cadenasIndex) and UnitTestMain(cadenasData) (package-private constructors,
 * reached by name like the host reaches them through JNI) and passes them calls, one per line:
 *   method<TAB>arg<TAB>arg...   int: 42, int[]: [1,2,3], byte[]: @path (file contents), anything else a String.
 * Prints one line per call: the returned value (a byte[] as UTF-8 text when it is text, else as hex), null,
 * or "error: " with the exception.
 * Usage: HostLauncher CADENAS_DATA CADENAS_INDEX [call files...]   (standard input without call files)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class HostLauncher {
    private final Object controller;
    private final Object unitTests;

    private HostLauncher(String cadenasData, String cadenasIndex) throws Exception {
        controller = create("de.rennevio.InProcController", cadenasData, cadenasIndex);
        unitTests = create("de.rennevio.unittests.UnitTestMain", cadenasData);
    }

    private static Object create(String className, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Constructor<?> ctor = Class.forName(className).getDeclaredConstructor(types);
        ctor.setAccessible(true);
        return ctor.newInstance((Object[]) args);
    }

    private String call(String line) throws Exception {
        String[] parts = line.split("\t", -1);
        Object target = parts[0].equals("unitTest") ? unitTests : controller;
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(parts[0]) && m.getParameterCount() == parts.length - 1) {
                Object[] args = new Object[parts.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = convert(m.getParameterTypes()[i], parts[i + 1]);
                }
                m.setAccessible(true);
                return format(m.invoke(target, args));
            }
        }
        throw new NoSuchMethodException(parts[0] + " with " + (parts.length - 1) + " arguments");
    }

    private static Object convert(Class<?> type, String arg) throws Exception {
        if (type == int.class) {
            return Integer.parseInt(arg.trim());
        }
        if (type == int[].class) {
            String list = arg.trim().replaceAll("^\\[|\\]$", "").trim();
            return list.isEmpty() ? new int[0] : Arrays.stream(list.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray();
        }
        if (type == byte[].class) {
            return Files.readAllBytes(Path.of(arg.substring(1)));
        }
        return arg;
    }

    private static String format(Object result) {
        if (!(result instanceof byte[] bytes)) {
            return String.valueOf(result);
        }
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            if (text.chars().noneMatch(c -> c < 0x20 && c != '\n' && c != '\r' && c != '\t')) {
                return text;
            }
        } catch (CharacterCodingException e) {
            // binary: hex below
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws Exception {
        System.loadLibrary("pstub");
        HostLauncher host = new HostLauncher(args[0], args[1]);
        if (args.length == 2) {
            run(host, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
        for (int i = 2; i < args.length; i++) {
            run(host, Files.newBufferedReader(Path.of(args[i])));
        }
        // the search service's thread pools are never shut down: the host ends with its process
        System.exit(0);
    }

    private static void run(HostLauncher host, BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(host.call(line));
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.flush();
        }
    }
}
