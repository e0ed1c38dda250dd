package com.selvalix.family;

/**
 * One onboarding page: an image with a header and a description.
 */
class OnboardItem {

    private int imageResId;
    private String header;
    private String description;

    int getImageResId() {
        return imageResId;
    }

    void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }

    String getHeader() {
        return header;
    }

    void setHeader(String header) {
        this.header = header;
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }
}
