/*
 * Exposes one package-qualified permission name as a compile-time string constant.
 */
package gr.calteto.jazzfm;

/**
 * Manifest file
 *
 */
public final class Manifest {
    public static final class permission {
        /**
         * The value starts with this class's own package name.
         */
        public static final String C2D_MESSAGE=
                "gr.calteto.jazzfm.permission.C2D_MESSAGE";
    }
}
