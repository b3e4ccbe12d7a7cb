/*
 * Serializable holder pairing a video's title with its URL.
 */
package com.telteria.exam.video;

import java.io.Serializable;

public class VideoItem implements Serializable {

    private static final long serialVersionUID = 127042028305743523L;

    public String title;
    public String url;
}
