/*
 * Runs the image server's entry point on a background thread, connects to it on port 8000 as a
 * browser would, and checks its multipart/x-mixed-replace stream. It reads 48 parts, each a
 * decodable 512x512 image, and expects the first two to differ and the 48th to equal the first.
 * Closing the socket stands for the browser leaving, after which the server thread must end within
 * ten seconds. Header lines and image bodies are read from one DataInputStream, so text parsing
 * and binary reads stay aligned.
 */
package tdm.tdm10http.image;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class ServeurHttpImageTest {

    @Test
    @Timeout(60)
    public void envoieLesImagesEnBoucleEtSArreteQuandLeNavigateurPart() throws Exception {
        // demarre le serveur comme un utilisateur
        Thread serveur = new Thread(() -> {
            try {
                // Exceptions are only printed, so a server failure surfaces as exhausted
                // connection retries or failed assertions.
                ServeurHttpImage.main(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serveur.start();

        // se connecte comme le navigateur, en attendant que le serveur ecoute
        try (Socket socket = connecte()) {
            // The empty line after the Host header ends the request.
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1:8000\r\n\r\n".getBytes());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals("HTTP/1.1 200 OK", lireLigne(in));
            List<String> entete = new ArrayList<String>();
            // Response headers end at the first empty line.
            for (String ligne = lireLigne(in); !ligne.isEmpty(); ligne = lireLigne(in)) {
                entete.add(ligne);
            }
            assertTrue(entete.contains("Content-Type: multipart/x-mixed-replace;boundary=ipcamera"), entete.toString());

            // lit 48 images : une boucle complete de 47 puis la premiere a nouveau
            List<byte[]> images = new ArrayList<byte[]>();
            for (int i = 0; i < 48; i++) {
                assertEquals("--ipcamera", lireLigne(in));
                assertTrue(lireLigne(in).startsWith("Content-Type: "));
                String longueur = lireLigne(in);
                assertTrue(longueur.startsWith("Content-Length: "), longueur);
                assertEquals("", lireLigne(in));
                // Sixteen is the length of "Content-Length: ", so "Content-Length: 2048" gives a
                // 2048-byte buffer.
                byte[] image = new byte[Integer.parseInt(longueur.substring(16))];
                in.readFully(image);
                // Each body is followed by a CRLF before the next boundary.
                assertEquals("", lireLigne(in));
                BufferedImage decodee = ImageIO.read(new ByteArrayInputStream(image));
                assertEquals(512, decodee.getWidth());
                assertEquals(512, decodee.getHeight());
                images.add(image);
            }
            assertFalse(Arrays.equals(images.get(0), images.get(1)), "le texte doit bouger");
            // Index 47 is the 48th image, so equality with the first means the sequence repeats
            // after 47 frames.
            assertArrayEquals(images.get(0), images.get(47), "les 47 images doivent boucler");
        }

        // le navigateur est parti : le serveur doit s'arreter
        serveur.join(10000);
        // The socket is closed on leaving the try block; join waits at most ten seconds.
        assertFalse(serveur.isAlive(), "le serveur ne s'est pas arrete");
    }

    private Socket connecte() throws Exception {
        // Up to 101 attempts, 200 ms apart, about 20 seconds; only ConnectException is retried.
        for (int essai = 0; ; essai++) {
            try {
                return new Socket("127.0.0.1", 8000);
            } catch (ConnectException e) {
                if (essai >= 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    // lit une ligne terminee par \r\n, sans la fin de ligne
    private String lireLigne(DataInputStream in) throws IOException {
        ByteArrayOutputStream ligne = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            // A negative read means end of stream, so a missing line ending fails instead of
            // looping forever.
            if (b < 0) {
                throw new IOException("fin du flux");
            }
            ligne.write(b);
        }
        String s = ligne.toString();
        // Dropping the trailing carriage return also lets lines ending in a bare newline through.
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
