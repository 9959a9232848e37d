package com.synomex.model;

/**
 * A "has:" search filter: the text shown and the content type it stands for.
 */
public class HasOperatorModel {

    private String hasText;
    private String contentType;

    public String getHasText() {
        return hasText;
    }

    public void setHasText(String hasText) {
        this.hasText = hasText;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String toString() {
        return hasText;
    }
}
