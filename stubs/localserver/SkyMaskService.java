// Part of the stand-in for the app's servers (see LocalServer): the sky-mask inference, computed from the photo's own pixels.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class SkyMaskService {
    /**
     * Takes a posted photo and answers its mask, a PNG of the same size: in each column the sky is
     * the run of sky-like pixels from the top edge down to the first one that is not, opaque white
     * in the mask; the rest is clear. The header X-Task-Processing-Time tells the milliseconds taken.
     */
    static void mask(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        if (photo == null) {
            LocalServer.replyError(exchange, 400, "not an image");
            return;
        }
        int w = photo.getWidth();
        int h = photo.getHeight();
        BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h && isSkyLike(photo.getRGB(x, y)); y++) {
                mask.setRGB(x, y, 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(mask, "png", out);
        exchange.getResponseHeaders().set("X-Task-Processing-Time", String.valueOf(System.currentTimeMillis() - start));
        LocalServer.reply(exchange, 200, "image/png", out.toByteArray());
    }

    /**
     * Blue that is brighter than dark water, or the light grey of a clouded sky.
     */
    static boolean isSkyLike(int rgb) {
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int min = Math.min(r, Math.min(g, b));
        int max = Math.max(r, Math.max(g, b));
        return b == max && b > 110 && b - r > 30 || min > 170 && max - min < 30;
    }
}
