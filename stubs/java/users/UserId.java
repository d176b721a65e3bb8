// Stand-in for Cloud Firestore's User (an obfuscated library class): a user id.
package users;

public class UserId {
    /**
     * The uid is not kept.
     */
    public UserId(String uid) {}
}
