/*
 Stand-in for the plugin host's API: a text given in the first language it has of those asked for.
 */
package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

public interface Translatable {
    String toString(Iterable<Locale> localePreference);
}
