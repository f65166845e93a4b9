package com.garrotor.capi;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the content hierarchy: a category with its child blocks. The root's parent id is 0.
 */
public class DisplayBlock {
    private final int id;
    private final int parentId;
    private final int partnerModuleId;
    private final String name;
    private final String contentType;
    private final List<DisplayBlock> displayBlocks = new ArrayList<DisplayBlock>();

    public DisplayBlock(int id, int parentId, int partnerModuleId, String name, String contentType) {
        this.id = id;
        this.parentId = parentId;
        this.partnerModuleId = partnerModuleId;
        this.name = name;
        this.contentType = contentType;
    }

    public int getId() {
        return id;
    }

    public int getParentId() {
        return parentId;
    }

    public int getPartnerModuleId() {
        return partnerModuleId;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * The child blocks; the list may be added to.
     */
    public List<DisplayBlock> getDisplayBlocks() {
        return displayBlocks;
    }
}
