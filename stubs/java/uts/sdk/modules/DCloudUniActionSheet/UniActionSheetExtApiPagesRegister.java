// Stand-in for the app's DCloudUniActionSheet module register.
package uts.sdk.modules.DCloudUniActionSheet;

public class UniActionSheetExtApiPagesRegister {
    public void register() {
        System.out.println("registered DCloudUniActionSheet");
    }
}
