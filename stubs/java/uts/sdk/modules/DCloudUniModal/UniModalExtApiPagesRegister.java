// Stand-in for the app's DCloudUniModal module register.
package uts.sdk.modules.DCloudUniModal;

public class UniModalExtApiPagesRegister {
    public void register() {
        System.out.println("registered DCloudUniModal");
    }
}
