/*
 * Console entry point that starts the system from the relative `lisans` folder and then picks one
 * certificate holder, returned as an `IslemDurumu`. In HSM mode it scans every driver from
 * `KartSurucuListesi` through `HsmYoneticisi` and takes the first result automatically. Otherwise
 * it lists cards through `KartYoneticisi`: a single card is chosen automatically, and with several
 * cards the user types a number. All console output, including the input prompt, is printed only
 * in debug mode. Every failure simply returns from `main`.
 */
package telraro.cfg.Akillikart;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class TestMain {

    public static void main(String[] args) {

        if (MotorAyarlari.isDebugModu()) {
            System.out.println("------------------------------------------");
            System.out.println("   AKILLI KART / HSM YONETIM SISTEMI      ");
            System.out.println("------------------------------------------");
        }

        
        try 
        {
            // The relative folder name resolves against the process working directory, so the
            // program must be started from the directory that holds `lisans`.
            SistemBaslatici.baslat("lisans");
        } catch (Exception e) 
        {
            if (MotorAyarlari.isDebugModu()) {
                System.err.println("KRITIK HATA: " + e.getMessage());
            }
            // Returning ends `main` quietly, and without debug mode no message is shown.
            return; // Lisans veya ayar yoksa programı başlatma
        }
        
        if (MotorAyarlari.isDebugModu()) {
            System.out.println("\nSistem taraniyor... Mod: " + (MotorAyarlari.isHsmModuAktif() ? "HSM (OTOMASYON)" : "STANDART (MANUEL)"));
        }

        IslemDurumu secilenKart = null;

        // `isHsmModuAktif` reflects the license's HSM field set during `baslat`, so the branch
        // depends on the decrypted license.
        if (MotorAyarlari.isHsmModuAktif()) 
        {

            if (MotorAyarlari.isDebugModu()) {
                System.out.println("HSM Modu: Tum suruculer ve slotlar taraniyor...");
            }
            List<String> suruculer = KartSurucuListesi.getUygunSuruculer();
            List<IslemDurumu> tumHsmKartlari = new ArrayList<>();

            // Drivers that yield no certificates are skipped. The combined list keeps driver
            // order, which decides which card ends up first.
            for (String dll : suruculer) 
            {
                List<IslemDurumu> bulunanlar = HsmYoneticisi.hsmSertifikalariniGetir(dll);
                if (!bulunanlar.isEmpty()) 
                {
                    tumHsmKartlari.addAll(bulunanlar);
                    if (MotorAyarlari.isDebugModu()) {
                        System.out.println("   -> " + dll + " uzerinden " + bulunanlar.size() + " kart bulundu.");
                    }
                }
            }

            // Reached when no driver returned anything, so there is nothing to choose.
            if (tumHsmKartlari.isEmpty()) 
            {
                if (MotorAyarlari.isDebugModu()) {
                    System.out.println("HATA: Hicbir surucude uygun sertifika bulunamadi!");
                }
                return;
            }

            if (MotorAyarlari.isDebugModu()) {
                System.out.println("\nBULUNAN TOPLAM HSM/KART SAYISI: " + tumHsmKartlari.size());
            }
            for (int i = 0; i < tumHsmKartlari.size(); i++) 
            {
                IslemDurumu k = tumHsmKartlari.get(i);
                if (MotorAyarlari.isDebugModu()) {
                    System.out.println("   [" + (i + 1) + "] " + k.getAdSoyad() + " (Slot: " + k.getSlotID() + ") - " + k.getKullanilanDll());
                }
            }

            if (MotorAyarlari.isDebugModu()) {
                System.out.println("Otomasyon geregi listedeki 1. kart seciliyor.");
            }
            // The first card of the first driver that returned any is always the one used.
            secilenKart = tumHsmKartlari.get(0);

        } else {

            if (MotorAyarlari.isDebugModu()) {
                System.out.println("Kullanici Modu: Kartlar taraniyor...");
            }

            List<IslemDurumu> kartlar = KartYoneticisi.tumKartlariListele();

            if (kartlar.isEmpty()) {
                if (MotorAyarlari.isDebugModu()) {
                    System.out.println("HATA: Kart bulunamadi.");
                }
                return;
            }

            // With exactly one card there is no prompt, so the run needs no input.
            if (kartlar.size() == 1) {
                if (MotorAyarlari.isDebugModu()) {
                    System.out.println("Tek kart algilandi. Otomatik seciliyor...");
                }
                secilenKart = kartlar.get(0);
            } else {
                if (MotorAyarlari.isDebugModu()) {
                    System.out.println("\n--- ALGILANAN KART LISTESI (" + kartlar.size() + " Adet) ---");
                }
                for (int i = 0; i < kartlar.size(); i++) {
                    IslemDurumu k = kartlar.get(i);
                    if (MotorAyarlari.isDebugModu()) {
                        System.out.println((i + 1) + ". " + k.getAdSoyad() + " [" + k.getKartTipi() + "] (TCKN: " + k.getKimlikNo() + ")");
                    }
                }

                // The prompt is only printed in debug mode. Otherwise the program waits silently
                // on standard input.
                if (MotorAyarlari.isDebugModu()) {
                    System.out.print("\nLutfen islem yapmak istediginiz kart numarasini giriniz: ");
                }
                Scanner scanner = new Scanner(System.in);

                try 
                {
                    int secim = scanner.nextInt();
                    // The choice is 1-based: with 3 cards, input 2 selects index 1, while 0 or 4
                    // ends the program.
                    if (secim > 0 && secim <= kartlar.size()) 
                    {
                        secilenKart = kartlar.get(secim - 1);
                    } else 
                    {
                        if (MotorAyarlari.isDebugModu()) {
                            System.out.println("Gecersiz secim! Program sonlaniyor.");
                        }
                        return;
                    }
                } catch (Exception e) 
                {
                    // Reached when `nextInt` cannot read an integer, for example with input like
                    // "abc" or when input has ended.
                    if (MotorAyarlari.isDebugModu()) {
                        System.out.println("Hatali giris! Sayi girmelisiniz.");
                    }
                    return;
                }
            }
        }

        // Every path that gets here has set `secilenKart`. In the shown code the selected card is
        // only printed and then `main` ends.
        if (secilenKart != null && MotorAyarlari.isDebugModu()) {
            System.out.println("\n------------------------------------------");
            System.out.println("   SECILEN (KULLANILACAK) SERTIFIKA       ");
            System.out.println("------------------------------------------");
            System.out.println("SAHIBI      : " + secilenKart.getAdSoyad());
            System.out.println("SERI NO     : " + secilenKart.getSertifika().getSerialNumber());
            System.out.println("SURUCU      : " + secilenKart.getKullanilanDll());
            System.out.println("SLOT ID     : " + secilenKart.getSlotID());
            System.out.println("------------------------------------------");
            System.out.println(">> Imzalamaya gonderiliyor...");
        }
    }
}
