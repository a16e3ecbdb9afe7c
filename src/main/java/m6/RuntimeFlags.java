package m6;

public class RuntimeFlags {
    public static boolean alternateSky = false;
}
