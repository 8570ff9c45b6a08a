package com.adobe.amp.spi.update;

import com.adobe.amp.spi.config.ConfigurationNode;

/**
 * One update: an item of hf-updates/installed_updates.xml or availableUpdates.xml, with its title,
 * publication date and description. A null item gives an update with none of them.
 */
public class UpdateLevelConfig {

    private String title;
    private String publishDate;
    private String description;

    public UpdateLevelConfig(ConfigurationNode item) {
        if (item != null) {
            title = item.getString("title");
            publishDate = item.getString("pubDate");
            description = item.getString("description");
        }
    }

    public String getTitle() {
        return title;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getDescription() {
        return description;
    }
}
