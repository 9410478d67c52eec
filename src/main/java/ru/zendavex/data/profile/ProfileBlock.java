package ru.zendavex.data.profile;

import java.util.LinkedHashMap;

/**
 * A block of the profile structure (ProfileManager): its name, texts and its attributes in JSON
 * order, keyed by attribute name.
 */
public class ProfileBlock {
    public String name;
    private String description;
    private String icon;
    private String chapterHeader;
    private final LinkedHashMap<String, ProfileAttrAbstract> elements = new LinkedHashMap<String, ProfileAttrAbstract>();

    public ProfileBlock(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setChapterHeader(String chapterHeader) {
        this.chapterHeader = chapterHeader;
    }

    public LinkedHashMap<String, ProfileAttrAbstract> getElements() {
        return elements;
    }

    /**
     * Adds or replaces the attribute of that name and marks only the block's last attribute as
     * last in group. null (an entity of unknown type) is ignored.
     */
    public void putElement(ProfileAttrAbstract element) {
        if (element == null) {
            return;
        }
        elements.put(element.name, element);
        int position = 0;
        for (ProfileAttrAbstract attr : elements.values()) {
            attr.isLastInGroup = ++position == elements.size();
        }
    }
}
