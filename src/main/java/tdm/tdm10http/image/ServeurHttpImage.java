package tdm.tdm10http.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class ServeurHttpImage {

    private List<byte[]> images;
    private int NB_IMAGE = 47; //nombre d'images générées

    public static void main(String[] args) throws Exception {
        ServeurHttpImage serveurTCP = new ServeurHttpImage();
        serveurTCP.execute();
    }

    private void execute() throws IOException {
        System.out.println("Demarrage du serveur ...");
        //genere un tableau d'image
        calculImage();
        //demarre un serveur HTTP
        ServerSocket socketEcoute = new ServerSocket();
        socketEcoute.bind(new InetSocketAddress(8000));

        System.out.println("Attente de la connexion d'un navigateur FireFox sur l'url http://127.0.0.1:8000 ");
        // attend la connexion du navigateur
        Socket socketConnexion = socketEcoute.accept();

        System.out.println("un navigateur vient de se connecter");
        // puis appelle la methode qui va repondre en http
        try {
            doIt(socketConnexion);
        } catch (Throwable t) {
            System.out.println("une erreur est survenue");
            t.printStackTrace();
        }
        // Only one browser is ever served; the server stops after it.
        socketEcoute.close(); //arret du serveur

        System.out.println("Arret du serveur .");
    }

    //genere un tableau de byte représentant des images .bmp
    private void calculImage() throws IOException {
        images = new ArrayList<byte[]>();

        for (int i = 0; i < NB_IMAGE; i++) {
            // Moves the text right and then back. For example, i=20 gives 300, reflected to 200;
            // i=46 gives 560, reduced to 60.
            int x = 100 + 10 * i;
            if (x > 500) {
                x -= 500;
            } else if (x > 250) {
                x = 500 - x;
            }
            // For example, i=46 gives 975, reflected to 25.
            int y = 55 + 20 * i;
            if (y > 500) {
                y = 1000 - y;
            }

            int dimImage = 512;
            images.add(createOneImage("ESISAR", x, y, dimImage, dimImage));
        }
    }

    //genere une image .bmp et return un tableau de byte
    private byte[] createOneImage(String text, int x, int y, int dimx, int dimy) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Create a buffered image in which to draw
        BufferedImage image = new BufferedImage(dimx, dimy, BufferedImage.TYPE_INT_RGB);

        // Create a graphics contents on the buffered image
        Graphics2D g = image.createGraphics();

        // Draw graphics
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, dimx, dimy);

        Font font = new Font("Arial", Font.BOLD, 128);
        g.setFont(font);
        g.setColor(Color.LIGHT_GRAY);
        g.rotate(-Math.PI / 4);
        g.drawString("NE441", -200, 400);
        // Undoing the rotation lets the red text use unrotated coordinates.
        g.rotate(Math.PI / 4);

        font = new Font("Arial", Font.BOLD, 64);
        g.setFont(font);
        g.setColor(Color.RED);
        g.drawString(text, x, y);

        // Sauvegarde l'image au format BMP
        ImageIO.write(image, "bmp", baos);
        return baos.toByteArray();
    }

    private void doIt(Socket socketConnexion) throws IOException, InterruptedException {
        // Recuperation du flux sortant à partir de la socket
        BufferedOutputStream bos = new BufferedOutputStream(socketConnexion.getOutputStream());
        // 1- envoi entete :
        bos.write("HTTP/1.1 200 OK\r\n".getBytes());
        bos.write("Connection: close\r\n".getBytes());
        //envoi indique que l'on va envoyer plusieurs images avec le boundary
        bos.write("Content-Type: multipart/x-mixed-replace;boundary=ipcamera\r\n".getBytes());
        //envoi ligne vide comme demandé par le protocole http
        bos.write("\r\n".getBytes());

        int nb = 0;
        // This loop never ends normally; it stops only when a write fails, typically once the
        // browser closes the connection, and the exception then reaches execute.
        while (true) {
            // The images cycle in order: frame 47 shows image 0 again.
            byte[] image = images.get(nb % NB_IMAGE);
            int taille = image.length;

            // Must match the boundary declared in the header, prefixed by two dashes.
            bos.write("--ipcamera\r\n".getBytes());
            //envoi indique le type de l'image envoyée
            bos.write("Content-Type: image/jpeg\r\n".getBytes());
            //envoi indique que l'on va envoyer une taille de fichier ( taille en byte )
            bos.write(("Content-Length: " + taille + "\r\n").getBytes());
            //envoi ligne vide comme demandé par le protocole http
            bos.write("\r\n".getBytes());
            // There is no explicit flush: each 512x512 BMP is far larger than the stream's buffer,
            // so writing it pushes out the pending part headers along with it.
            bos.write(image);
            bos.write("\r\n".getBytes());

            nb++;
            // About 10 images per second, so one full cycle takes about 4.7 s.
            Thread.sleep(100);// on attend 100 ms.
        }
    }
}
