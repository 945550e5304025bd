#!/bin/bash
# Packs the bundled effect parameter sets: each folder here (info.json) becomes
# src/main/assets/effectParam<Folder>.jar holding its info.json, a one-colour icon.png and the
# sounds it names, made on the spot as plain placeholders: sox tones encoded to MP3 with lame.
# Needs sox, lame and python3. Run: bash src/main/effects/make.sh
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$here/../assets
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$out"

# mp3 <set> <file> <channels> <sox synth/effect args...>
mp3() {
  local dir=$work/$1 file=$2 ch=$3; shift 3
  mkdir -p "$(dirname "$dir/$file")"
  sox -D -n -r 44100 -c "$ch" -b 16 "$work/tone.wav" synth "$@"
  lame --quiet -b 48 --resample 44.1 "$work/tone.wav" "$dir/$file"
}

for d in "$here"/*/; do
  cp -r "$d" "$work/"
done
mp3 Translate voice/1.mp3 1 0.3 sine 300 fade 0.03 0.3 0.05 vol 0.1
mp3 Translate voice/2.mp3 1 0.5 sine 400 sine 800 fade 0.03 0.5 0.05 vol 0.1
mp3 Translate voice/3.mp3 1 0.8 sine 250 fade 0.05 0.8 0.1 vol 0.1
mp3 Robot carrier.mp3 1 1 sawtooth 110 sawtooth 165 vol 0.4
mp3 Fan bg.mp3 2 2 sine 220 sine 277 fade 0.1 2 0.3 vol 0.3
mp3 Megaphone pre.mp3 2 0.5 sine 880 sine 1320 fade 0.02 0.5 0.1 vol 0.4
mp3 Megaphone post.mp3 2 0.5 sine 660 sine 990 fade 0.02 0.5 0.1 vol 0.4

python3 - "$work" "$out" <<'PY'
import hashlib, os, struct, sys, zipfile, zlib
work, out = sys.argv[1], sys.argv[2]

def png(color, size=48):
    row = b"\0" + bytes(color) * size
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size, 9)) + chunk(b"IEND", b""))

for name in sorted(os.listdir(work)):
    src = os.path.join(work, name)
    if not os.path.isdir(src):
        continue
    with open(os.path.join(src, "icon.png"), "wb") as f:
        f.write(png(hashlib.md5(name.encode()).digest()[:3]))
    with zipfile.ZipFile(os.path.join(out, "effectParam%s.jar" % name), "w", zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in sorted(os.walk(src)):
            for fn in sorted(files):
                path = os.path.join(root, fn)
                entry = zipfile.ZipInfo(os.path.relpath(path, src), (2020, 1, 1, 0, 0, 0))
                entry.compress_type = zipfile.ZIP_DEFLATED
                z.writestr(entry, open(path, "rb").read())
PY
ls -l "$out"/effectParam*.jar
