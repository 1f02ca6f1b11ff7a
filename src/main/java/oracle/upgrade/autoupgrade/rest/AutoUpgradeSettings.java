/*
 * Declares the five plugin configuration settings the servlet reads: the enabled flag, the
 * locations of the AutoUpgrade jar, the logs and the JVM, and whether the caller's role is
 * checked. Each public key string is used both to name a ConfigurationSetting here and in the
 * servlet constructor's @Named parameters, so the two must stay identical. The defaults are
 * disabled, three empty locations, and role checking on. Each setting's description is a
 * Translatable that returns English text from the servlet's shared language bundle, whatever
 * locale preference it is given.
 */
package oracle.upgrade.autoupgrade.rest;

import jakarta.inject.Named;

import java.util.Locale;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/*
 Bundles Autoupgrade settings
 */
@Provides
public abstract class AutoUpgradeSettings
{
    /**
     * Defaults to false, so the API refuses requests until it is explicitly enabled.
     */
    public static final String ENABLED = "autoupgrade.api.enabled";
    @Named(ENABLED)
    private static final ConfigurationSetting _ENABLED = 
            ConfigurationSetting.setting(false, new Translatable()
            {
                @Override
                public String toString(Iterable<Locale> localePreference) 
                {
                    return AutoUpgradeServlet.lang.entxt("SETUP_ENABLE");
                }
            });
    /**
     * The empty default is passed unchanged to Env initialization, which decides whether a
     * location is usable.
     */
    public static final String AULOCATION = "autoupgrade.api.aulocation";
    @Named(AULOCATION)
    private static final ConfigurationSetting _AULOCATION = 
            ConfigurationSetting.setting("", new Translatable()
            {
                @Override
                public String toString(Iterable<Locale> localePreference) 
                {
                    return AutoUpgradeServlet.lang.entxt("SETUP_AUTOUPGRADE_LOCATION");
                }
            });
    public static final String LOGLOCATION = "autoupgrade.api.loglocation";
    @Named(LOGLOCATION)
    private static final ConfigurationSetting _LOGLOCATION = 
            ConfigurationSetting.setting("", new Translatable()
            {
                @Override
                public String toString(Iterable<Locale> localePreference) 
                {
                    return AutoUpgradeServlet.lang.entxt("SETUP_LOG_LOCATION");
                }
            });
    public static final String JVMLOCATION = "autoupgrade.api.jvmlocation";
    @Named(JVMLOCATION)
    private static final ConfigurationSetting _JVMLOCATION = 
            ConfigurationSetting.setting("", new Translatable()
            {
                @Override
                public String toString(Iterable<Locale> localePreference) 
                {
                    return AutoUpgradeServlet.lang.entxt("SETUP_JVM_LOCATION");
                }
            });
        
    // true if the user role should be checked
    public static final String ORDSAUTH = "autoupgrade.api.ordsauth";
    /**
     * Defaults to true, so a user without the "AutoUpgrade Administrator" role gets 401 unless
     * this is turned off.
     */
    @Named(ORDSAUTH)
    private static final ConfigurationSetting _ORDSAUTH = 
            ConfigurationSetting.setting(true, new Translatable()
            {
                @Override
                public String toString(Iterable<Locale> localePreference) 
                {
                    return AutoUpgradeServlet.lang.entxt("SETUP_ORDSAUTH");
                }
            });
}
