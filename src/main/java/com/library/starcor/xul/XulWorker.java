package com.library.starcor.xul;

/**
 * Work items of the XUL image worker. The worker engine itself (download and decode) is not in
 * the project; only the item types its users extend are here.
 */
public class XulWorker {
    /**
     * An empty base type; it holds no state of its own.
     */
    public static class WorkItem {
    }

    /**
     * An image to load; width and height are the wanted size in pixels, 0 while not known.
     */
    public static class DrawableItem extends WorkItem {
        /**
         * These are plain public fields with no checks on what is set.
         */
        public int width;
        public int height;
    }
}
