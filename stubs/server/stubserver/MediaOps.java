// Part of the school server stand-in: the requests of one area of the app (shared/API.md).
package stubserver;

public class MediaOps {
    static void register(SchoolServer s) {
        Store db = s.db;
    }
}
