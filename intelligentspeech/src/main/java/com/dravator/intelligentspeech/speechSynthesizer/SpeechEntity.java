package com.dravator.intelligentspeech.speechSynthesizer;

/**
 * One text to read aloud. The manager also uses it for the segments of a long text: index is the
 * item's place in the list, piece the segment's number within the item.
 */
public class SpeechEntity {

    private String id;

    private String title;

    private String content;

    private int index;

    private int piece;

    public SpeechEntity() {
    }

    public SpeechEntity(String id, String title, String content) {
        this.id = id;
        this.title = title;
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPiece(int piece) {
        this.piece = piece;
    }
}
