// Stand-in for the Yalantis side menu, the project's variant (yalantis.com.sidemenu): a menu entry with a name and an icon.
package yalantis.com.sidemenu.model;

import yalantis.com.sidemenu.interfaces.Resourceble;

public class SlideMenuItem implements Resourceble {

    private final String name;
    private final int imageRes;
    private final String imageUrl;

    public SlideMenuItem(String name, int imageRes, String imageUrl) {
        this.name = name;
        this.imageRes = imageRes;
        this.imageUrl = imageUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getImageRes() {
        return imageRes;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }
}
