// Stand-in for the app's DCloudUniRichText module register.
package uts.sdk.modules.DCloudUniRichText;

public class UniRichTextElementRegister {
    public void register() {
        System.out.println("registered DCloudUniRichText");
    }
}
