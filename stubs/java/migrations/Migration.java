// Stand-in for Cloud Firestore's data migration (an obfuscated library class): target is the
// persistence it migrates.
package migrations;

public class Migration {
    public Object target;
}
