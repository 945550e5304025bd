/*
 * Builds a vocoder effect from a voice stream and a carrier stream. Both are wrapped in
 * SoundAnalysisStream and combined by InternalSoundVocodeEffect. EffectStreamAdapter turns that
 * effect into a stream, and SoundDecodeStream decodes it. The decoded stream becomes this effect's
 * source, and its format becomes the reported format; the base class gets null because the source
 * exists only after that chain is built.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.io.LoopingCarrierStream;
import com.alnoto.walle.io.EffectStreamAdapter;
import com.alnoto.walle.io.SoundAnalysisStream;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundDecodeStream;
import com.alnoto.walle.io.SoundInputStream;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundVocodeEffect extends SoundEffect {
    public SoundVocodeEffect(SoundInputStream voice, SoundInputStream carrier) throws IOException {
        super(null, null);
        SoundAnalysisStream carrierStream = new SoundAnalysisStream(carrier);
        InternalSoundVocodeEffect effect = new InternalSoundVocodeEffect(new SoundAnalysisStream(voice), carrierStream);
        EffectStreamAdapter adapter = new EffectStreamAdapter(effect);
        SoundDecodeStream decoded = new SoundDecodeStream(adapter);
        this.in = decoded;
        this.param = decoded.getParam().clone();
    }

    public SoundVocodeEffect(SoundInputStream voice, JSONObject json) throws IOException, JSONException {
        super(null, json);
        // The carrier is opened from paramDataPath/carrier and wrapped in LoopingCarrierStream,
        // unlike the first constructor, which takes the carrier as given.
        SoundInputStream carrierStream = SoundAssetLoader.open(json.getString("paramDataPath") + "/" + json.getString("carrier"), WalleApplication.getContext());
        LoopingCarrierStream loopedCarrier = new LoopingCarrierStream(new SoundAnalysisStream(carrierStream));
        InternalSoundVocodeEffect effect = new InternalSoundVocodeEffect(new SoundAnalysisStream(voice), loopedCarrier);
        EffectStreamAdapter adapter = new EffectStreamAdapter(effect);
        SoundDecodeStream decoded = new SoundDecodeStream(adapter);
        this.in = decoded;
        this.param = decoded.getParam().clone();
    }
}
