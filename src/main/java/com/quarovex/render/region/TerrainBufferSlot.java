package com.quarovex.render.region;

/**
 * Attaches a terrain section's coordinates and layer index to a buffer slot.
 */
public interface TerrainBufferSlot {
    /**
     * Records which section and layer this slot belongs to; the getters return those values.
     */
    void quarovex$setTerrainSlot(int sectionX, int sectionY, int sectionZ, int layerIndex);

    int quarovex$getSectionX();

    int quarovex$getSectionY();

    int quarovex$getSectionZ();

    int quarovex$getLayerIndex();
}
