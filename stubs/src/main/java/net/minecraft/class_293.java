// Stand-in for Minecraft 1.20.1's client.render.VertexFormat (its elements set up as real GL attribute pointers) (class_293): only what Quarovex, its tests and the example use; no game logic. Not shipped.
package net.minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public class class_293 {
    /** One attribute: component count, GL type, normalized, integer attribute, bytes taken. */
    public record Element(int count, int glType, boolean normalized, boolean integer, int bytes) {
    }

    private final Element[] elements;
    private final int stride;

    public class_293(Element... elements) {
        this.elements = elements;
        int bytes = 0;
        for (Element element : elements) {
            bytes += element.bytes();
        }
        this.stride = bytes;
    }

    public int method_1362() {
        return stride;
    }

    /** Enables attributes 0..n-1 in element order on the bound array buffer. */
    public void method_22649() {
        long offset = 0;
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            GL20.glEnableVertexAttribArray(i);
            if (element.integer()) {
                GL30.glVertexAttribIPointer(i, element.count(), element.glType(), stride, offset);
            } else {
                GL20.glVertexAttribPointer(i, element.count(), element.glType(), element.normalized(), stride, offset);
            }
            offset += element.bytes();
        }
    }

    /** VertexFormat.IndexType. */
    public enum class_5595 {
        field_27372(GL11.GL_UNSIGNED_SHORT),
        field_27373(GL11.GL_UNSIGNED_INT);

        public final int field_27374;

        class_5595(int glType) {
            this.field_27374 = glType;
        }
    }

    /** VertexFormat.DrawMode: quads are drawn as two triangles, 6 indices per 4 vertices. */
    public enum class_5596 {
        field_27382(GL11.GL_TRIANGLES);

        public final int field_27383;

        class_5596(int glMode) {
            this.field_27383 = glMode;
        }
    }
}
