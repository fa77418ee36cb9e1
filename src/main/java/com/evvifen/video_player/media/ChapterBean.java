/*
 * Holds one chapter with its nested children, as read by the chapter list.
 */
package com.evvifen.video_player.media;

import java.util.List;

/**
 * 章节（配置中的 list 的一项）
 */
public class ChapterBean {
    private String id;
    private String title;
    private String type;
    /**
     * Each child carries the same id, title and type fields as its chapter. There are no setters,
     * so the shown code only reads these values.
     */
    private List<ChildrenBean> children;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public List<ChildrenBean> getChildren() {
        return children;
    }

    public static class ChildrenBean {
        private String id;
        private String title;
        private String type;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }
    }
}
