/*
 Stand-in for the plugin host's API: a setting's default value and description, which the host
 reads back to fill in the setting.
 */
package oracle.dbtools.plugin.api.conf;

import oracle.dbtools.plugin.api.i18n.Translatable;

public final class ConfigurationSetting {
    private final Object defaultValue;
    private final Translatable description;

    private ConfigurationSetting(Object defaultValue, Translatable description) {
        this.defaultValue = defaultValue;
        this.description = description;
    }

    public static ConfigurationSetting setting(Object defaultValue, Translatable description) {
        return new ConfigurationSetting(defaultValue, description);
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Translatable description() {
        return description;
    }
}
