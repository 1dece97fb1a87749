package unnamed;

/**
 * Stand-in for the publisher's link, outside code that is not available here. GameEngine builds
 * one as it starts; the stand-in does nothing with it.
 */
public final class Link {
    public Link(String url, Object owner) {
    }
}
