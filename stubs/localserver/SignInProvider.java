// Stands in for a sign-in service (Google, Huawei): hands back an id token for the name given, and tells the comments service whose token it is.
package localserver;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SignInProvider {
    final String id;
    private final Map<String, String> names = new ConcurrentHashMap<>();

    SignInProvider(String id) {
        this.id = id;
    }

    /**
     * Signs the person of that name in; the token it returns is what the app hands the comments
     * service.
     */
    public String signIn(String name) {
        // Any name signs in with no credential and gets a random UUID, where Google issues signed
        // JWT ID tokens.
        String token = UUID.randomUUID().toString();
        names.put(token, name);
        return token;
    }

    /**
     * The name signed in with the token, or null for a token this provider never gave.
     */
    String nameOf(String token) {
        return names.get(token);
    }
}
