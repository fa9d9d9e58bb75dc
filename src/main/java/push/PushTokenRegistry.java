package push;

/**
 * Keeps the latest push registration token.
 */
public class PushTokenRegistry
{
    private static volatile String sToken;

    public static void updateToken(String token)
    {
        sToken = token;
    }
}
