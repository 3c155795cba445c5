package oracle.tfa.lcm.archive;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.util.Output;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Provides functionality for archiving files and manage its metadata.
 *
 * Metadata layers:
 * <hostname>/
 * <hostname>/metadata.json ==> has years in which an archive is available for this host
 * <hostname>/<year>/metadata.json ==> has months in which an archive is available for this host/year
 * <hostname>/<year>/<month>/metadata.json ==> has dates in which an archive is available for this host/year/month
 * <hostname>/<year>/<month>/<date>/metadata.json ==> has archive file names available for this host/year//month/date
 * <hostname>/<year>/<month>/<date>/<archive-file-1>
 * <hostname>/<year>/<month>/<date>/<archive-file-2>
 * ...
 * When archive is saved in a path, metadata json corresponding to all layers of the path
 * must be updated with the entries leading to the newly added path. There are four layers of metadata - hostname,
 * each year, each month in a year and each date in a month.
 *
 *
 */
public class ArchiveStore {
    /**
     * Gives access to singleton instance of Archive Store method.
     *
     * @param policy LCMPolicy object.
     *
     * @return Singleton instance of ArchiveStore object.
     */
    public static synchronized ArchiveStore instance(LCMPolicy policy) throws LCMException {
        // Only the first call's policy is used; later calls return the same instance whatever
        // policy they pass. If construction throws, the instance stays null and the next call
        // tries again.
        if (s_instance == null) {
            s_instance = new ArchiveStore(policy);
        }
        return s_instance;
    }

    /**
     * Archives the file. Fails if given zip file doesn't exist. Zip file is
     * archived with the following format:
     *
     * <hostname>_<timestamp>.zip
     *
     * @param archiveTs          Timestamp as a LocalDateTime object.
     * @param originalPathOfFile Original path of this file. This is used as the
     *                           key in the metadata.
     * @param tempZipFile        Temporary zip file that must exist in a local
     *                           path.
     *
     * @throws LCMException
     */
    public void archive(LocalDateTime archiveTs, Path originalPathOfFile, Path tempZipFile) throws LCMException {
        Output.printTrace("archiving zip file " + tempZipFile, 3);

        // Prepare date fields.
        String yearStr = Integer.toString(archiveTs.getYear());
        // Month and day are not zero-padded, so 5 March 2016 is stored under <host>/2016/3/5.
        // findArchives parses these names back with Integer.valueOf.
        String monthStr = Integer.toString(archiveTs.getMonthValue());
        String dayStr = Integer.toString(archiveTs.getDayOfMonth());

        ArchiveMetadata md = new ArchiveMetadata();

        // Archive the zip file.
        String timeStamp = String.format("_%4d%02d%02d-%02d%02d%02d.%04d",
                                         archiveTs.getYear(),
                                         archiveTs.getMonthValue(),
                                         archiveTs.getDayOfMonth(),
                                         archiveTs.getHour(),
                                         archiveTs.getMinute(),
                                         archiveTs.getSecond(),
                                         archiveTs.getNano() / 100000);
        // The fraction is getNano()/100000, four digits of tenth-milliseconds, so 2016-01-01
        // 10:03:05.5 gives host_20160101-100305.5000.zip. findArchives parses this name with a
        // pattern that ignores the fraction.
        String zipFileName = m_policy.hostname() +
                             timeStamp + ".zip";
        Path zipFile = Paths.get(m_policy.hostname(), yearStr, monthStr, dayStr, zipFileName);
        // The zip is moved, so tempZipFile no longer exists afterwards. It is stored before any
        // metadata layer is written, so a later failure leaves it in the store but unlisted.
        m_connector.put(tempZipFile, zipFile, true);

        /* Start updating metadata. */
        // Host data.
        Path hostMetaDataPathRemote = Paths.get(m_policy.hostname(), "metadata.json");
        Path hostMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_host_" + m_policy.hostname() + ".json");
        // The return value is ignored; if no remote file exists, the load below starts from empty
        // metadata.
        m_connector.get(hostMetaDataPathRemote, hostMetaDataPathLocal);// ignore if it fails. It can be the first ever archive request of this host.
        // One metadata object serves all four layers; each load discards the previous layer's
        // entries.
        md.load(hostMetaDataPathLocal, true);
        // Keyed by the original path, so each layer records, per source file, which years, months,
        // days or zip names exist.
        md.update(originalPathOfFile.toString(), yearStr);
        md.store(hostMetaDataPathLocal);
        // Moving the local copy removes it, so each layer's local file exists only during its own
        // step.
        m_connector.put(hostMetaDataPathLocal, hostMetaDataPathRemote, true);

        // Year data.
        Path yyMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, "metadata.json");
        // Local names carry only the number, e.g. metadata_mm_3.json for March of any year.
        Path yyMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_yy_" + yearStr + ".json");
        m_connector.get(yyMetaDataPathRemote, yyMetaDataPathLocal);// ignore if it fails. It can be the first ever archive request of this year.
        md.load(yyMetaDataPathLocal, true);
        md.update(originalPathOfFile.toString(), monthStr);
        md.store(yyMetaDataPathLocal);
        m_connector.put(yyMetaDataPathLocal, yyMetaDataPathRemote, true);

        // Month data.
        Path mmMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, monthStr, "metadata.json");
        Path mmMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_mm_" + monthStr + ".json");
        // If it fails, it can be the first ever archive request of this month. A local copy that
        // findArchives left for the same month of another year must not stand in for it.
        if (!m_connector.get(mmMetaDataPathRemote, mmMetaDataPathLocal)) {
            mmMetaDataPathLocal.toFile().delete();
        }
        md.load(mmMetaDataPathLocal, true);
        md.update(originalPathOfFile.toString(), dayStr);
        md.store(mmMetaDataPathLocal);
        m_connector.put(mmMetaDataPathLocal, mmMetaDataPathRemote, true);

        // Day data.
        Path ddMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, monthStr, dayStr, "metadata.json");
        Path ddMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_dd_" + dayStr + ".json");
        // If it fails, it can be the first ever archive request of this day; as above, no copy
        // left for the same day of another month stands in for it.
        if (!m_connector.get(ddMetaDataPathRemote, ddMetaDataPathLocal)) {
            ddMetaDataPathLocal.toFile().delete();
        }
        md.load(ddMetaDataPathLocal, true);
        md.update(originalPathOfFile.toString(), zipFileName);
        md.store(ddMetaDataPathLocal);
        m_connector.put(ddMetaDataPathLocal, ddMetaDataPathRemote, true);
    }

    /**
     * Restore the given archive file.
     *
     * @param remotePathInArchive Path to the remote archive file.
     * @param localPath           Local path to copy the file to.
     *
     * @throws LCMException
     */
    public void restore(Path remotePathInArchive, Path localPath) throws LCMException {
        // Retrieve the zip file.
        m_connector.get(remotePathInArchive, localPath);
    }

    /**
     * Returns all archive files in the given range of date and time. from and to can lie in
     * different months and years.
     *
     * @param from From time.
     * @param to   To time.
     *
     * @return A list of path to zip files that match the given range.
     *
     * @throws LCMException
     */
    public List<Path> findArchives(LocalDateTime from, LocalDateTime to) throws LCMException {
        try {
            List<Path> archiveFiles = new ArrayList<>();

            int year = from.getYear();
            int month = from.getMonthValue();
            int day = from.getDayOfMonth();

            // Read all available years from host metadata.
            Path hostMetaDataPathRemote = Paths.get(m_policy.hostname(), "metadata.json");
            // This local name differs from the one archive() uses for the same remote file.
            Path hostMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_host.json");
            m_connector.get(hostMetaDataPathRemote, hostMetaDataPathLocal);

            ArchiveMetadata md = new ArchiveMetadata();
            // Loading with emptyOnError false turns a missing or malformed local copy into an
            // LCMException.
            md.load(hostMetaDataPathLocal, false);
            // Years are merged across all original paths, so the search covers every archived
            // source file.
            String[] years = md.getAll();
            if (years.length == 0) {
                return archiveFiles;
            }
            // Sort the years.
            int yy[] = Arrays.stream(years).mapToInt(t -> Integer.valueOf(t)).toArray();
            Arrays.sort(yy);
            int i = 0, j = 0, k = 0;
            // Find the first archived year not before from's year. If only a later year exists,
            // start at its first month and day, e.g. from 2016-06-15 with years {2015, 2017}
            // starts at 2017/1/1.
            for (i = 0; i < yy.length; i++) {
                if (yy[i] == year) {
                    break;
                }
                if (yy[i] > year) {
                    //continue from next
                    month = 1;
                    day = 1;
                    break;
                }
            }
            // Every archived year lies before from.
            if (yy.length == i) {
                return archiveFiles;// no years in this range.
            }
            Output.printTrace("After checking year from date = " + yy[i] + "/" + month + "/" + day, 3);
            // Read all available months of this year from host metadata for this year.
            String yearStr = String.valueOf(yy[i]);
            Path yyMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, "metadata.json");
            Path yyMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_yy_" + yearStr + ".json");
            m_connector.get(yyMetaDataPathRemote, yyMetaDataPathLocal);
            md.load(yyMetaDataPathLocal, false);
            int mm[] = Arrays.stream(md.getAll()).mapToInt(t -> Integer.valueOf(t)).toArray();// All months of current year.
            Arrays.sort(mm);
            // Same search for the start month; if a later month is taken, the start day becomes 1.
            for (j = 0; j < mm.length; j++) {
                if (mm[j] == month) {
                    break;
                }
                if (mm[j] > month) {
                    //continue from next
                    day = 1;
                    break;
                }
            }
            if (mm.length == j) {
                j = 0;// every month of this year lies before from: walk them all, as each archive's time is checked below.
            }
            Output.printTrace("After checking month from date = " + yy[i] + "/" + mm[j] + "/" + day, 3);

            // Read all available dates of this month of this year from host metadata for this year month.
            String monthStr = String.valueOf(mm[j]);
            Path mmMetaDataPathRemote = Paths.get(m_policy.hostname(), String.valueOf(yy[i]), monthStr, "metadata.json");
            Path mmMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_mm_" + monthStr + ".json");
            m_connector.get(mmMetaDataPathRemote, mmMetaDataPathLocal);
            md.load(mmMetaDataPathLocal, false);
            int dd[] = Arrays.stream(md.getAll()).mapToInt(t -> Integer.valueOf(t)).toArray();// All days of current month and year.
            Arrays.sort(dd);

            // k ends at the first day on or after the start day; the exact time is checked per
            // file later.
            for (k = 0; k < dd.length; k++) {
                if (dd[k] == day) {
                    break;
                }
                if (dd[k] > day) {
                    break;
                }
            }
            if (dd.length == k) {
                k = 0;// every day of this month lies before from: walk them all, as each archive's time is checked below.
            }
            Output.printTrace("After checking day from date = " + yy[i] + "/" + mm[j] + "/" + day, 3);
            // Groups 1-6 are year, month, day, hour, minute and second. The fraction is ignored,
            // so matching is to the second.
            Pattern p = Pattern.compile(".*_(\\d{4})(\\d{2})(\\d{2})-(\\d{2})(\\d{2})(\\d{2})\\.\\d+\\.zip");
            // Now traverse all availaible years, months, dates and filter zip files matching the given date range. 
            Matcher m = null;
            // i, j and k resume from the start positions found above. j and k are reset to 0 after
            // the first year and month, so later ones are read from their beginning.
            for (; i < yy.length; i++) {
                if (yy[i] > to.getYear()) {
                    break;
                }
                yearStr = String.valueOf(yy[i]);
                yyMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, "metadata.json");
                yyMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_yy_" + yearStr + ".json");
                m_connector.get(yyMetaDataPathRemote, yyMetaDataPathLocal);
                md.load(yyMetaDataPathLocal, false);
                mm = Arrays.stream(md.getAll()).mapToInt(t -> Integer.valueOf(t)).toArray();
                Arrays.sort(mm);
                // Months are capped only in to's year; earlier years run through 12.
                int lastMonth = (yy[i] == to.getYear()) ? to.getMonthValue() : 12;
                for (; j < mm.length; j++) {
                    if (mm[j] > lastMonth) {
                        break;
                    }

                    monthStr = String.valueOf(mm[j]);
                    mmMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, monthStr, "metadata.json");
                    mmMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_mm_" + monthStr + ".json");
                    m_connector.get(mmMetaDataPathRemote, mmMetaDataPathLocal);
                    md.load(mmMetaDataPathLocal, false);
                    dd = Arrays.stream(md.getAll()).mapToInt(t -> Integer.valueOf(t)).toArray();
                    Arrays.sort(dd);
                    // 31 covers any month, so days are capped only in to's year and month.
                    int lastDay = (yy[i] == to.getYear() && mm[j] == to.getMonthValue()) ? to.getDayOfMonth() : 31;
                    for (; k < dd.length; k++) {
                        if (dd[k] > lastDay) {
                            break;
                        }

                        String dayStr = String.valueOf(dd[k]);
                        Path ddMetaDataPathRemote = Paths.get(m_policy.hostname(), yearStr, monthStr, dayStr, "metadata.json");
                        Path ddMetaDataPathLocal = Paths.get(m_policy.lcmHome(), "metadata_dd_" + dayStr + ".json");
                        m_connector.get(ddMetaDataPathRemote, ddMetaDataPathLocal);
                        md.load(ddMetaDataPathLocal, false);

                        for (String zipEntry : md.getAll()) {
                            m = p.matcher(zipEntry);// pattern will be like this host_20160101-100305.0000.zip.

                            if (m.matches()) {
                                LocalDateTime archiveTime = LocalDateTime.of(Integer.valueOf(m.group(1)), Integer.valueOf(m.group(2)),
                                                                    Integer.valueOf(m.group(3)), Integer.valueOf(m.group(4)),
                                                                    Integer.valueOf(m.group(5)), Integer.valueOf(m.group(6)));
                                // Both ends of the range are inclusive.
                                if ((archiveTime.compareTo(from) >= 0) && (archiveTime.compareTo(to) <= 0)) {
                                    // zip archive name is in range of from and to.
                                    archiveFiles.add(Paths.get(m_policy.hostname(), yearStr, monthStr, dayStr, zipEntry));
                                }
                            }
                        }
                    }
                    // reset day index to 0.
                    k = 0;
                }
                // reset month index to 0.
                j = 0;
            }
            return archiveFiles;
        } catch (LCMException le) {

            // Only LCMException is logged here; runtime exceptions such as NumberFormatException
            // pass through unlogged.
            Output.printTrace("LCEException occured. msg" + le.getMessage(), 1);
            throw le;
        }
    }

    // private constructor for singleton purpose.
    private ArchiveStore(LCMPolicy policy) throws LCMException {
        m_policy = policy;
        // Throws for an unsupported store type, so no instance is created.
        m_connector = ArchiveStoreConnector.build(m_policy);
    }

    // Instance and variables used internally.
    private static ArchiveStore s_instance = null;

    private LCMPolicy m_policy = null;
    private ArchiveStoreConnector m_connector = null;

}
