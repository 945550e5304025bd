/*
 * Rebuilds an input recording from prerecorded voice clips. The input is measured in 100 ms
 * frames, and runs of frames are grouped into segments by their loudness in dB. Each segment is
 * replaced by one or more clips, chosen by nearest duration and, where possible, similar dB, and
 * scaled to the segment's volume. Gaps between segments become silence. The constructor does all
 * of this and installs the resulting SoundSplicer as the stream this effect reads from. sampleList
 * and baksampleList are shared by the clip pickers, so each clip is handed out once before the
 * pool is refilled.
 */
package com.alnoto.walle.effect;

import android.util.Log;

import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.io.SilenceStream;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundDecodeStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.SoundParams;
import com.alnoto.walle.io.SoundSplicer;
import com.alnoto.walle.io.Util;
import com.alnoto.walle.io.VolumeScaleStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundEffectTranslate extends SoundEffect {
    /**
     * Frame length in milliseconds; frame indexes convert to time by multiplying by it, so frame 7
     * starts at 700 ms.
     */
    private static final int stepMs = 100;
    private static final String tag = "SoundEffectTranslate";
    /**
     * Clips already handed out by the pickers; they all move back to sampleList at once when
     * sampleList runs empty.
     */
    private ArrayList baksampleList = new ArrayList();
    /**
     * Pool of VoiceSample entries still open for selection, filled by calcSampleInfo or
     * loadSampleInfo.
     */
    private ArrayList sampleList = new ArrayList();
    /**
     * VoiceSegment entries found in the input, in frame order; an endFrame of 0 marks a segment
     * whose range has not been set yet.
     */
    private ArrayList SoundSegList = new ArrayList();

    public SoundEffectTranslate(SoundInputStream stream, JSONObject json) throws IOException {
        // The source is passed as null and assigned at the end once the splicer exists; param is
        // taken from the input for the analysis pass.
        super(null, json);
        this.param = stream.getParam();
        String paramDataPath = json.optString("paramDataPath");
        String classDataPath = json.optString("classDataPath");
        // With classDataPath set, the native library is loaded from the file path Util.getLibPath
        // builds; otherwise it is loaded by name from the default library path.
        if (!classDataPath.isEmpty()) {
            System.load(Util.getLibPath(classDataPath, "soundmagic"));
        } else {
            System.loadLibrary("soundmagic");
        }

        String voiceInfo = json.optString("voiceInfo");
        SoundSplicer splicer = new SoundSplicer();
        ArrayList dbList = new ArrayList();
        // One frame of input bytes, so each read yields at most 100 ms.
        byte[] buffer = new byte[Util.millisToBytes(stepMs, stream.getParam())];
        // 100 dB is the same value given to silent frames, so the first frame is compared against
        // that.
        float lastDb = 100.0F;
        boolean lastFalling = true;
        int segmentCount = 0;
        int frameIndex = 0;
        int segmentStart = 0;
        boolean inVoice = false;
        // atStart stays true until the first frame outside the 20–40 dB band, and inVoice tracks
        // whether the current run is inside that band.
        boolean atStart = true;

        // Split the input into voiced segments, one frame per 100 ms
        while (stream.available() > 0) {
            int read = stream.read(buffer);
            if (read <= 0) {
                break;
            }

            float volume = this.calcVolume(buffer, read, stream.getParam());
            // A zero volume keeps 100 dB, which lies outside the band.
            float db = 100.0F;
            if (volume > 0.0F) {
                db = Util.amplitudeToDb(volume);
            }

            // In-band frames are ignored while atStart is true, so a leading run of in-band frames
            // never opens a segment.
            if (!(db > 20.0F && db < 40.0F) || !atStart) {
                if (db > 20.0F && db < 40.0F) {
                    // A change in the direction of dB between frames is what opens or closes a
                    // segment.
                    boolean falling = db < lastDb;

                    if (falling != lastFalling) {
                        // A turn from falling to rising opens a new segment with this frame's
                        // volume and dB; its frame range is filled in later.
                        if (!falling) {
                            ++segmentCount;
                            VoiceSegment segment = new VoiceSegment(this);
                            segment.volume = volume;
                            segment.db = db;
                            this.SoundSegList.add(segment);
                            lastFalling = falling;
                            inVoice = true;
                        } else {
                            // A turn back to falling closes the newest segment if it is still open
                            // and more than one frame has passed since segmentStart. The next
                            // range is then counted from this frame.
                            if (this.SoundSegList.size() > 0 && frameIndex - segmentStart > 1) {
                                VoiceSegment segment = (VoiceSegment) this.SoundSegList.get(this.SoundSegList.size() - 1);
                                if (segment.endFrame == 0) {
                                    segment.startFrame = segmentStart;
                                    segment.endFrame = frameIndex;
                                    Log.i("SoundEffectTranslate", "segment:" + segmentCount + ",start:" + segment.startFrame + ",end:" + segment.endFrame);
                                }
                            }

                            segmentStart = frameIndex;
                            lastFalling = falling;
                            inVoice = true;
                        }
                    } else {
                        inVoice = true;
                    }
                } else {
                    // A frame outside the band ends any in-band run. If that run lasted more than
                    // one frame, its range goes to the newest segment while it is still open.
                    // Otherwise a new segment is created to hold it.
                    lastFalling = false;
                    if (inVoice && frameIndex - segmentStart > 1) {
                        VoiceSegment segment;
                        if (this.SoundSegList.size() == 0) {
                            segment = new VoiceSegment(this);
                            segment.volume = volume;
                            segment.db = db;
                            this.SoundSegList.add(segment);
                            ++segmentCount;
                        } else {
                            segment = (VoiceSegment) this.SoundSegList.get(this.SoundSegList.size() - 1);
                            if (segment.endFrame != 0) {
                                segment = new VoiceSegment(this);
                                segment.volume = volume;
                                segment.db = db;
                                this.SoundSegList.add(segment);
                                ++segmentCount;
                            }
                        }

                        segment.startFrame = segmentStart;
                        segment.endFrame = frameIndex;
                        Log.i("SoundEffectTranslate", "in silence, segment:" + segmentCount + ",start:" + segment.startFrame + ",end:" + segment.endFrame);
                    }

                    inVoice = false;
                    atStart = false;
                }
            }

            Log.i("SoundEffectTranslate", "vol:" + volume + ",db:" + db);
            dbList.add(Float.valueOf(db));
            ++frameIndex;
            // lastDb feeds the direction test on the next frame.
            lastDb = db;
        }

        // The input itself is not read again below; only frameIndex and the segments are used from
        // here on.
        stream.reset();
        if (this.SoundSegList.size() > 0) {
            VoiceSegment lastSegment = (VoiceSegment) this.SoundSegList.get(this.SoundSegList.size() - 1);
            // A segment still open when input ends runs from segmentStart to the final frame
            // count.
            if (lastSegment.endFrame == 0) {
                lastSegment.startFrame = segmentStart;
                lastSegment.endFrame = frameIndex;
            }
        }

        Log.i("SoundEffectTranslate", "vol count:" + this.SoundSegList.size());
        // Clip info is measured from the voice folder when the named info file is missing,
        // otherwise read from that file.
        if (!(new File(paramDataPath + "/" + voiceInfo)).exists()) {
            this.calcSampleInfo(paramDataPath, "voice");
        } else {
            this.loadSampleInfo(paramDataPath, voiceInfo);
        }

        // End frame of the previous segment, used to size the silence before the next one.
        int lastEndIndex = 0;
        for (VoiceSegment segment : (ArrayList<VoiceSegment>) this.SoundSegList) {
            Log.i("SoundEffectTranslate", "segment, startIndex:" + segment.startFrame + ",endIndex:" + segment.endFrame + ",lastEndIndex:" + lastEndIndex);
            if (segment.startFrame > lastEndIndex) {
                int silenceMs = (segment.startFrame - lastEndIndex) * stepMs;
                // Only the leading gap is halved, and only when half of it exceeds 200 ms: 600 ms
                // becomes 300 ms, while 300 ms stays 300 ms.
                if (lastEndIndex == 0 && silenceMs / 2 > 200) {
                    silenceMs /= 2;
                }

                Log.i("SoundEffectTranslate", "add a silence:" + silenceMs);
                splicer.add(new SilenceStream(silenceMs));
            }

            // A segment whose endFrame is not after its startFrame adds no clip, only the silence
            // before it.
            if (segment.endFrame > segment.startFrame) {
                // The range is inclusive, so frames 4 to 9 give (9 - 4 + 1) * 100 = 600 ms.
                int segmentMs = (segment.endFrame - segment.startFrame + 1) * stepMs;
                VoiceSample sample = this.getBestSample(segmentMs, segment.db);
                float sampleVolume = sample.volume;
                SoundInputStream sampleStream = SoundAssetLoader.open(sample.filePath, WalleApplication.getContext());
                SoundInputStream decoded = new SoundDecodeStream(sampleStream);
                int sampleMs = Util.bytesToMillis(decoded.available(), decoded.getParam());
                float tempoDelta = this.getTempoDelta(sampleMs, segmentMs);
                // Gain in percent that matches the clip to the segment: segment volume 50 against
                // clip volume 200 gives 25.
                int volRate = (int) (segment.volume / sampleVolume * 100.0F);
                Log.i("SoundEffectTranslate", "sampleVol:" + sampleVolume + ",seg.vol:" + segment.volume + ",volRate:" + volRate);
                SoundInputStream scaled = new VolumeScaleStream(decoded, volRate);
                // A clip at least as long as the segment is added on its own; a shorter one is
                // followed by further clips.
                if (segmentMs <= sampleMs) {
                    Log.i("SoundEffectTranslate", "dMs:" + Util.bytesToMillis(scaled.available(), scaled.getParam()));
                    splicer.add(scaled);
                    Log.i("SoundEffectTranslate", "add sample " + sample.filePath + ",dMs:" + segmentMs);
                } else {
                    splicer.add(scaled);
                    Log.i("SoundEffectTranslate", "add sample " + sample.filePath + ",aMs:" + sampleMs);

                    // Fill the rest of the segment with further samples
                    int remainingMs = segmentMs - sampleMs;
                    // Each pass picks the clip nearest the time still missing. A clip longer than
                    // that ends the loop, and a remainder of 50 ms or less is left unfilled.
                    while (remainingMs > 50) {
                        VoiceSample extraSample = this.getBestSample(remainingMs, segment.db);
                        SoundInputStream extraStream = SoundAssetLoader.open(extraSample.filePath, WalleApplication.getContext());
                        SoundInputStream extraDecoded = new SoundDecodeStream(extraStream);
                        int extraMs = Util.bytesToMillis(extraDecoded.available(), extraDecoded.getParam());
                        float extraVolume = extraSample.volume;
                        int extraVolRate = (int) (segment.volume / extraVolume * 100.0F);
                        Log.i("SoundEffectTranslate", "sampleVol:" + extraVolume + ",seg.vol:" + segment.volume + ",volRate:" + extraVolRate);
                        Log.i("SoundEffectTranslate", "aMs:" + extraMs + ",dMs:" + remainingMs + ",tempoChange:" + tempoDelta);
                        VolumeScaleStream extraScaled = new VolumeScaleStream(extraDecoded, extraVolRate);
                        if (remainingMs < extraMs) {
                            tempoDelta = getTempoDelta(extraMs, remainingMs);
                            Log.i("SoundEffectTranslate", "add sample " + extraSample.filePath + ",dMs:" + remainingMs);
                            remainingMs = 0;
                        } else {
                            remainingMs -= extraMs;
                            Log.i("SoundEffectTranslate", "add sample " + extraSample.filePath + ",aMs:" + extraMs);
                        }

                        splicer.add(extraScaled);
                    }
                }
            }

            // endFrame becomes the next gap start, so a segment ending at frame 9 followed by one
            // starting at frame 12 gets 300 ms of silence between them.
            lastEndIndex = segment.endFrame;
        }

        // Frames after the last segment's end become silence; with no segments at all, the whole
        // frameIndex * 100 ms becomes silence.
        if (this.SoundSegList.size() > 0) {
            VoiceSegment lastSegment = (VoiceSegment) this.SoundSegList.get(this.SoundSegList.size() - 1);
            if (frameIndex > lastSegment.endFrame) {
                splicer.add(new SilenceStream((frameIndex - lastSegment.endFrame) * stepMs));
            }
        } else {
            splicer.add(new SilenceStream(frameIndex * stepMs));
        }

        this.in = splicer;
        // the splicer gives the common output format, which is what this stream now reports
        this.param = splicer.getParam();
    }

    /**
     * Reads the stream to its end in 100 ms chunks and returns the largest chunk volume; the
     * stream is consumed, so anything else must be read from it first.
     */
    private float calcMaxVolume(SoundInputStream stream) throws IOException {
        byte[] buffer = new byte[Util.millisToBytes(stepMs, stream.getParam())];
        float maxVolume = 0.0F;

        while (stream.available() > 0) {
            int read = stream.read(buffer);
            float volume = this.calcVolume(buffer, read, stream.getParam());
            if (volume > maxVolume) {
                maxVolume = volume;
            }
        }

        return maxVolume;
    }

    /**
     * Probes basePath/folder/1.mp3, 2.mp3 and so on, stops at the first missing number, and adds
     * one VoiceSample per file to sampleList.
     */
    private void calcSampleInfo(String basePath, String folder) throws IOException {
        JSONArray infoArray = new JSONArray();

        for (int index = 1; (new File(basePath + "/" + folder + "/" + index + ".mp3")).exists(); ++index) {
            String samplePath = basePath + "/" + folder + "/" + index + ".mp3";
            SoundInputStream sampleStream = SoundAssetLoader.open(samplePath, WalleApplication.getContext());
            // The byte count is taken before calcMaxVolume consumes the stream, since it gives the
            // clip's duration.
            int available = sampleStream.available();
            float maxVolume = this.calcMaxVolume(sampleStream);
            float db = Util.amplitudeToDb(maxVolume);
            Log.i("SoundEffectTranslate", "sample:" + index + " vol:" + maxVolume + ",db:" + db);
            VoiceSample sample = new VoiceSample(this);
            sample.db = db;
            sample.volume = maxVolume;
            sample.filePath = samplePath;
            sample.duration = Util.bytesToMillis(available, sampleStream.getParam());
            sampleStream.close();
            this.sampleList.add(sample);
            JSONObject info = new JSONObject();

            try {
                info.put("fileName", index + ".mp3");
                info.put("duration", sample.duration);
                info.put("vol", sample.volume);
                info.put("db", sample.db);
                infoArray.put(infoArray.length(), info);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // The JSON built from the clips is written to the log with two-space indentation.
            Log.i("SoundEffectTranslate", infoArray.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the absolute value of each little-endian 16-bit sample divided by the byte length,
     * which gives half the mean absolute sample. For example, samples 100 and -300 in 4 bytes give
     * (100 + 300) / 4 = 100. A length of zero or less gives 0, and an odd trailing byte is
     * skipped.
     */
    private float calcVolume(byte[] buffer, int length, SoundParams params) {
        float volume = 0.0F;
        for (int index = 0; index < length - 1; index += 2) {
            // The high byte is not masked, so its sign carries into the result and the pair reads
            // as a signed sample.
            volume += (float) Math.abs((buffer[index] & 0xFF) | buffer[index + 1] << 8) / length;
        }

        return volume;
    }

    /**
     * Picks, among clips within 3 dB of db, or among all remaining clips if none are, the one
     * whose duration is nearest durationMs. It then moves that clip from sampleList to
     * baksampleList.
     */
    private VoiceSample getBestSample(int durationMs, float db) {
        ArrayList preferred = this.getPreferredByVol(db);
        int bestIndex = -1;
        // A difference must be under 1000 ms to count, and if no clip qualifies the first
        // candidate is used. So asking for 3000 ms from clips of 800 and 1500 ms returns the 800
        // ms one.
        float bestDiff = 1000.0F;
        int index = 0;
        ArrayList candidates = preferred.size() == 0 ? this.sampleList : preferred;

        Iterator iterator = candidates.iterator();

        while (iterator.hasNext()) {
            VoiceSample sample = (VoiceSample) iterator.next();
            float diff = Math.abs(sample.duration - durationMs);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIndex = index;
            }

            ++index;
        }

        if (bestIndex == -1) {
            bestIndex = 0;
        }

        // With both lists empty there is no candidate, and get(0) throws
        // IndexOutOfBoundsException.
        VoiceSample best = (VoiceSample) candidates.get(bestIndex);
        this.baksampleList.add(best);
        this.sampleList.remove(best);
        return best;
    }

    /**
     * Same nearest-duration choice as getBestSample without the dB filter, refilling sampleList
     * from baksampleList first when it is empty.
     */
    private VoiceSample getBestSampleByDuration(int durationMs) {
        if (this.sampleList.size() == 0) {
            this.sampleList.addAll(this.baksampleList);
            this.baksampleList.clear();
        }

        int index = 0;
        int bestIndex = -1;
        float bestDiff = 1000.0F;
        Iterator iterator = this.sampleList.iterator();

        float diff;
        while (iterator.hasNext()) {
            VoiceSample sample = (VoiceSample) iterator.next();
            diff = Math.abs(sample.duration - durationMs);
            if (diff < bestDiff) {
                bestDiff = diff;
                bestIndex = index;
            }

            ++index;
        }

        index = bestIndex;
        if (bestIndex == -1) {
            index = 0;
        }

        VoiceSample best = (VoiceSample) this.sampleList.get(index);
        this.baksampleList.add(best);
        this.sampleList.remove(best);
        return best;
    }

    private ArrayList getPreferredByVol(float db) {
        // The refill happens here, so getBestSample selects from a non-empty pool unless no clip
        // was ever loaded.
        if (this.sampleList.size() == 0) {
            this.sampleList.addAll(this.baksampleList);
            this.baksampleList.clear();
        }

        ArrayList preferred = new ArrayList();
        Iterator iterator = this.sampleList.iterator();

        while (iterator.hasNext()) {
            VoiceSample sample = (VoiceSample) iterator.next();
            if (Math.abs(sample.db - db) < 3.0F) {
                preferred.add(sample);
            }
        }

        return preferred;
    }

    /**
     * Percent change from desired to actual length, clamped to ±90: 1500 ms against 1000 ms gives
     * 50, and 3000 ms against 1000 ms gives 200, clamped to 90.
     */
    private float getTempoDelta(int actualMs, int desiredMs) {
        float tempoChange = ((float) actualMs / (float) desiredMs - 1.0F) * 100.0F;
        Log.i("SoundEffectTranslate", "aMs:" + actualMs + ",dMs:" + desiredMs + ",tempoChange:" + tempoChange);
        if (tempoChange < -90.0F) {
            tempoChange = -90.0F;
        } else if (tempoChange > 90.0F) {
            tempoChange = 90.0F;
        }

        return tempoChange;
    }

    private void loadSampleInfo(String basePath, String infoFile) {
        // The clip folder is the info file's name between its last slash and its last dot, so
        // "voice.json" maps to "voice"; a name without a dot makes substring throw.
        String folder = infoFile.substring(infoFile.lastIndexOf("/") + 1, infoFile.lastIndexOf("."));

        try {
            String content = Util.readAllString(new FileInputStream(basePath + "/" + infoFile));
            JSONArray infoArray = new JSONArray(content);

            for (int index = 0; index < infoArray.length(); ++index) {
                JSONObject info = infoArray.getJSONObject(index);
                VoiceSample sample = new VoiceSample(this);
                sample.db = (float) info.getDouble("db");
                sample.volume = (float) info.getDouble("vol");
                sample.filePath = basePath + "/" + folder + "/" + info.getString("fileName");
                sample.duration = info.getInt("duration");
                this.sampleList.add(sample);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
