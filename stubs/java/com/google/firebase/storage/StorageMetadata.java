// Stand-in for Firebase Storage's StorageMetadata: the content type of an upload.
package com.google.firebase.storage;

public class StorageMetadata {
    private final String contentType;

    StorageMetadata(String contentType) { this.contentType = contentType; }

    public String getContentType() { return contentType; }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() { return new StorageMetadata(contentType); }
    }
}
