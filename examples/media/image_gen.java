// Makes the example media of jobs "image" and "frame" (java -Djava.awt.headless=true examples/media/image_gen.java examples/media).
import javax.imageio.*;
import javax.imageio.metadata.*;
import javax.imageio.stream.*;
import java.awt.*;
import java.awt.image.*;
import java.io.*;
import java.util.*;

public class ImageGen {
    public static void main(String[] a) throws Exception {
        // The output folder is the first argument, and all five files are written there; running
        // with no argument fails here with an index error.
        String dir = a[0];
        // PNG: red field with a white circle and the word PNG
        BufferedImage png = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = png.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xD0, 0x20, 0x20)); g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE); g.fillOval(110, 40, 100, 100);
        // The y of drawString is the text baseline, so 100 puts the word across the middle of the
        // circle, which spans y 40 to 140.
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28)); g.setColor(Color.BLACK); g.drawString("PNG", 130, 100);
        g.dispose();
        ImageIO.write(png, "png", new File(dir, "image_red.png"));
        // JPEG: blue to green gradient with a yellow bar
        BufferedImage jpg = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        g = jpg.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x20, 0x40, 0xE0), 160, 90, new Color(0x20, 0xC0, 0x60)));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.YELLOW); g.fillRect(20, 35, 120, 20);
        g.dispose();
        // The first JPEG writer found is used; next() throws if the platform has none.
        ImageWriter jw = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam jp = jw.getDefaultWriteParam();
        // setCompressionQuality throws unless the mode is MODE_EXPLICIT; quality runs from 0 to 1,
        // and lower gives a smaller, lossier file.
        jp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT); jp.setCompressionQuality(0.6f);
        try (ImageOutputStream os = ImageIO.createImageOutputStream(new File(dir, "image_blue.jpg"))) {
            jw.setOutput(os); jw.write(null, new IIOImage(jpg, null, null), jp);
        }
        // animated GIF: 4 frames of 200 ms, a green square moving round a dark field
        ImageWriter gw = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream os = ImageIO.createImageOutputStream(new File(dir, "image_anim.gif"))) {
            gw.setOutput(os);
            // The sequence must be prepared before writeToSequence and ended with endWriteSequence
            // before the try block closes the stream.
            gw.prepareWriteSequence(null);
            // Top-left corners of the 60x30 square, visited clockwise; the farthest, (90, 50),
            // ends at (150, 80), still inside the 160x90 field.
            int[][] pos = {{10, 10}, {90, 10}, {90, 50}, {10, 50}};
            for (int i = 0; i < 4; i++) {
                BufferedImage f = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                g = f.createGraphics();
                g.setColor(new Color(0x30, 0x30, 0x30)); g.fillRect(0, 0, 160, 90);
                g.setColor(new Color(0x20, 0xE0, 0x20)); g.fillRect(pos[i][0], pos[i][1], 60, 30);
                g.dispose();
                ImageTypeSpecifier spec = ImageTypeSpecifier.createFromRenderedImage(f);
                IIOMetadata md = gw.getDefaultImageMetadata(spec, null);
                String fmt = md.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) md.getAsTree(fmt);
                // Found or added by child, so the edits work whether or not the default tree
                // already holds this node.
                IIOMetadataNode gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none"); gce.setAttribute("userInputFlag", "FALSE");
                // GIF delays count hundredths of a second, so 20 gives the 200 ms per frame.
                gce.setAttribute("transparentColorFlag", "FALSE"); gce.setAttribute("delayTime", "20");
                gce.setAttribute("transparentColorIndex", "0");
                // The NETSCAPE application extension is added with the first frame only, so the
                // file holds a single copy of it.
                if (i == 0) {
                    IIOMetadataNode aes = child(root, "ApplicationExtensions");
                    IIOMetadataNode ae = new IIOMetadataNode("ApplicationExtension");
                    ae.setAttribute("applicationID", "NETSCAPE"); ae.setAttribute("authenticationCode", "2.0");
                    ae.setUserObject(new byte[]{1, 0, 0});
                    aes.appendChild(ae);
                }
                // The edited tree is set back into md before the frame is written with it.
                md.setFromTree(fmt, root);
                gw.writeToSequence(new IIOImage(f, null, md), null);
            }
            gw.endWriteSequence();
        }
        // frame overlay stills: an orange badge and a purple badge
        for (String[] s : new String[][]{{"image_frame1.png", "FF8800"}, {"image_frame2.png", "8833CC"}}) {
            BufferedImage f = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
            g = f.createGraphics();
            g.setColor(new Color(Integer.parseInt(s[1], 16))); g.fillRect(0, 0, 240, 120);
            g.setColor(Color.WHITE); g.fillRect(20, 50, 200, 20);
            g.dispose();
            ImageIO.write(f, "png", new File(dir, s[0]));
        }
    }

    /**
     * Returns the first direct child whose name matches, ignoring case. Otherwise it appends a new
     * empty node of that name to root and returns it, so callers always get a node attached to
     * root.
     */
    static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) {
            if (root.item(i).getNodeName().equalsIgnoreCase(name)) return (IIOMetadataNode) root.item(i);
        }
        IIOMetadataNode n = new IIOMetadataNode(name);
        root.appendChild(n);
        return n;
    }
}
