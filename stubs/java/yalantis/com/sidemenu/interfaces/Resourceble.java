// Stand-in for the Yalantis side menu, the project's variant (yalantis.com.sidemenu): an entry of the menu.
package yalantis.com.sidemenu.interfaces;

public interface Resourceble {

    String getName();

    int getImageRes();

    String getImageUrl();
}
