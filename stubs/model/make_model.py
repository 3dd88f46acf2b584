#!/usr/bin/env python3
"""Makes a tiny STAND-IN for the Qwen3-ASR model that SpeechModelCache.requiredAssets names.

The real model can't be had here. This one has the inputs and outputs Qwen3AsrEngine reads and
computes its answer from the audio: a low tone (around 300 Hz) is heard as "low", a high tone
(around 3 kHz) as "high".
- conv_frontend.onnx: log-mel [1, T, 128] -> [1, 13 per 100 frames, 2] (low, high) per frame, the
  two flags smoothed by three stride-2 convolutions over each 100-frame chunk.
- encoder.int4.onnx (+ .weights): features and a BOOL mask -> hidden states [1, N, 2].
- decoder.int4.onnx (+ .weights): one layer with a KV cache. Each audio pad position stores its
  (low, high) flags as its key; the decoder reads them back from the cache for positions already
  written and from its own inputs, and answers "language English<asr_text>", the words in order of
  first occurrence, then <|im_end|>.
- tokenizer/: a byte-level BPE vocabulary with those words and Qwen's special tokens.
Run with Debian's python3-onnx: /usr/bin/python3 make_model.py OUTPUT_DIR
"""
import json
import os
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OPSET = [helper.make_opsetid("", 17)]
LOW_BANDS = 48  # mel bins below about 1.1 kHz
BIG = 1 << 40


class Graph:
    def __init__(self):
        self.nodes, self.inits, self.count = [], [], 0

    def op(self, op_type, *inputs, **attrs):
        self.count += 1
        out = f"{op_type.lower()}_{self.count}"
        self.nodes.append(helper.make_node(op_type, list(inputs), [out], **attrs))
        return out

    def const(self, value, dtype=np.int64):
        # Constant nodes, not initializers, so nothing but float weights goes to external data.
        return self.op("Constant", value=numpy_helper.from_array(np.array(value, dtype=dtype)))

    def weight(self, name, array):
        self.inits.append(numpy_helper.from_array(np.asarray(array, dtype=np.float32), name))
        return name

    def save(self, path, inputs, outputs, weights=None):
        graph = helper.make_graph(self.nodes, os.path.basename(path), inputs, outputs, self.inits)
        model = helper.make_model(graph, opset_imports=OPSET, producer_name="stand-in")
        model.ir_version = 8
        onnx.checker.check_model(model)
        if weights:
            target = os.path.join(os.path.dirname(path), weights)
            if os.path.exists(target):
                os.remove(target)  # onnx appends to an existing external data file
            onnx.save_model(model, path, save_as_external_data=True, all_tensors_to_one_file=True,
                            location=weights, size_threshold=0)
        else:
            onnx.save_model(model, path)


def tensor(name, elem, shape):
    return helper.make_tensor_value_info(name, elem, shape)


def write_tokenizer(directory):
    # Byte-level alphabet: printable bytes map to themselves, the rest to U+0100 upwards.
    printable = list(range(33, 127)) + list(range(161, 173)) + list(range(174, 256))
    chars, code = {}, 256
    for b in range(256):
        if b in printable:
            chars[b] = chr(b)
        else:
            chars[b] = chr(code)
            code += 1
    vocab = {chars[b]: b for b in range(256)}
    merges = []
    for word in ["language", "\u0120English", "low", "high", "\u0120low", "\u0120high",
                 "system", "user", "assistant"]:
        for end in range(2, len(word) + 1):
            merges.append(f"{word[:end - 1]} {word[end - 1]}")
            vocab.setdefault(word[:end], len(vocab))
    specials = ["<|endoftext|>", "<|im_start|>", "<|im_end|>", "<|audio_start|>",
                "<|audio_end|>", "<|audio_pad|>", "<asr_text>"]
    for token in specials:
        vocab[token] = len(vocab)
    os.makedirs(directory, exist_ok=True)
    with open(os.path.join(directory, "vocab.json"), "w") as f:
        json.dump(vocab, f)
    with open(os.path.join(directory, "merges.txt"), "w") as f:
        f.write("#version: 0.2\n" + "\n".join(merges) + "\n")
    config = {
        "added_tokens_decoder": {str(vocab[t]): {"content": t, "special": True} for t in specials},
        "eos_token": "<|im_end|>",
        "pad_token": "<|endoftext|>",
    }
    with open(os.path.join(directory, "tokenizer_config.json"), "w") as f:
        json.dump(config, f, indent=1)
    return vocab


def write_frontend(path):
    g = Graph()
    frames = g.op("Gather", g.op("Shape", "input_features"), g.const(1), axis=0)
    pad = g.op("Mod", g.op("Sub", g.const(100), g.op("Mod", frames, g.const(100))), g.const(100))
    pads = g.op("Concat", g.const([0, 0, 0, 0]), g.op("Unsqueeze", pad, g.const([0])),
                g.const([0]), axis=0)
    chunks = g.op("Reshape", g.op("Pad", "input_features", pads), g.const([-1, 100, 128]))
    low_max = g.op("ReduceMax", g.op("Slice", chunks, g.const([0]), g.const([LOW_BANDS]),
                                     g.const([2])), axes=[2], keepdims=1)
    high_max = g.op("ReduceMax", g.op("Slice", chunks, g.const([LOW_BANDS]), g.const([128]),
                                      g.const([2])), axes=[2], keepdims=1)
    # The tone's band stands about 2 above the other band's clamped floor; silence gives 0.
    diff = g.op("Sub", low_max, high_max)
    zero, one, half, two = (g.const(v, np.float32) for v in (0.0, 1.0, 0.5, 2.0))
    low = g.op("Clip", g.op("Mul", g.op("Sub", diff, half), two), zero, one)
    high = g.op("Clip", g.op("Mul", g.op("Sub", g.op("Neg", diff), half), two), zero, one)
    x = g.op("Transpose", g.op("Concat", low, high, axis=2), perm=[0, 2, 1])
    smooth = g.weight("smooth", np.full((2, 1, 3), 1.0 / 3.0))
    for _ in range(3):  # 100 -> 50 -> 25 -> 13
        x = g.op("Conv", x, smooth, group=2, strides=[2], pads=[1, 1], kernel_shape=[3])
    out = g.op("Reshape", g.op("Transpose", x, perm=[0, 2, 1]), g.const([1, -1, 2]))
    g.nodes.append(helper.make_node("Identity", [out], ["conv_output"]))
    g.save(path, [tensor("input_features", TensorProto.FLOAT, [1, "frames", 128])],
           [tensor("conv_output", TensorProto.FLOAT, [1, "out_frames", 2])])


def write_encoder(path):
    g = Graph()
    hidden = g.op("MatMul", "input_features", g.weight("projection", np.eye(2)))
    mask = g.op("Unsqueeze", g.op("Cast", "attention_mask", to=TensorProto.FLOAT), g.const([2]))
    g.nodes.append(helper.make_node("Mul", [hidden, mask], ["last_hidden_state"]))
    g.save(path, [tensor("input_features", TensorProto.FLOAT, [1, "frames", 2]),
                  tensor("attention_mask", TensorProto.BOOL, [1, "frames"])],
           [tensor("last_hidden_state", TensorProto.FLOAT, [1, "frames", 2])],
           weights=os.path.basename(path).replace(".onnx", ".weights"))


def write_decoder(path, vocab):
    ids_of = {name: vocab[token] for name, token in {
        "nl": "\u010a", "lang": "language", "en": "\u0120English", "asr": "<asr_text>",
        "low": "low", "high": "high", "slow": "\u0120low", "shigh": "\u0120high",
        "end": "<|im_end|>", "pad": "<|audio_pad|>"}.items()}
    size = len(vocab)
    g = Graph()
    ids = g.op("Reshape", "input_ids", g.const([-1]))
    token = {name: g.const(value) for name, value in ids_of.items()}
    is_pad = g.op("Equal", ids, token["pad"])
    # Audio pad number k in input_ids takes row k of audio_features; other positions get zeros.
    audio = g.op("Reshape", "audio_features", g.const([-1, 2]))
    last_row = g.op("Sub", g.op("Gather", g.op("Shape", audio), g.const(0), axis=0), g.const(1))
    row = g.op("Sub", g.op("CumSum", g.op("Cast", is_pad, to=TensorProto.INT64), g.const(0)),
               g.const(1))
    row = g.op("Min", g.op("Max", row, g.const(0)), last_row)
    flags = g.op("Mul", g.op("Gather", audio, row, axis=0),
                 g.op("Unsqueeze", g.op("Cast", is_pad, to=TensorProto.FLOAT), g.const([1])))
    delta = g.op("Reshape", flags, g.const([1, -1, 1, 2]))
    g.nodes.append(helper.make_node("Identity", [delta], ["key_delta_0"]))
    g.nodes.append(helper.make_node("Identity", [delta], ["value_delta_0"]))

    # First position holding each flag: cache rows below the first fed position, then this run.
    half, big = g.const(0.5, np.float32), g.const(BIG)
    cache = g.op("Reshape", "cache_key_0", g.const([-1, 2]))
    rows = g.op("Range", g.const(0), g.op("Gather", g.op("Shape", cache), g.const(0), axis=0),
                g.const(1))
    written = g.op("Less", rows, g.op("Gather", "cache_position", g.const(0), axis=0))
    cached = g.op("And", g.op("Greater", cache, half), g.op("Unsqueeze", written, g.const([1])))
    first_cached = g.op("ReduceMin", g.op("Where", cached, g.op("Unsqueeze", rows, g.const([1])),
                                          big), axes=[0], keepdims=0)
    positions = g.op("Unsqueeze", "cache_position", g.const([1]))
    first_fed = g.op("ReduceMin", g.op("Where", g.op("Greater", flags, half), positions, big),
                     axes=[0], keepdims=0)
    first = g.op("Min", first_cached, first_fed)
    first_low = g.op("Gather", first, g.const(0), axis=0)
    first_high = g.op("Gather", first, g.const(1), axis=0)
    has_low, has_high = g.op("Less", first_low, big), g.op("Less", first_high, big)
    low_first = g.op("Less", first_low, first_high)
    first_word = g.op("Where", low_first, token["low"],
                      g.op("Where", has_high, token["high"], token["end"]))
    after_low = g.op("Where", g.op("And", low_first, has_high), token["shigh"], token["end"])
    after_high = g.op("Where", g.op("And", g.op("Not", low_first), has_low), token["slow"],
                      token["end"])

    # Fixed steps come from a table by the fed token; the word steps depend on the audio.
    table = np.zeros((size, size), dtype=np.float32)
    table[:, ids_of["end"]] = 10.0
    for word in ("asr", "low", "slow", "high", "shigh"):
        table[ids_of[word], :] = 0.0
    for before, after in (("nl", "lang"), ("lang", "en"), ("en", "asr")):
        table[ids_of[before], :] = 0.0
        table[ids_of[before], ids_of[after]] = 10.0
    logits = g.op("Gather", g.weight("transitions", table), ids, axis=0)
    depth, values = g.const(size), g.const([0.0, 10.0], np.float32)
    for previous, following in ((["asr"], first_word), (["low", "slow"], after_low),
                                (["high", "shigh"], after_high)):
        hit = g.op("Equal", ids, token[previous[0]])
        if len(previous) > 1:
            hit = g.op("Or", hit, g.op("Equal", ids, token[previous[1]]))
        hit = g.op("Unsqueeze", g.op("Cast", hit, to=TensorProto.FLOAT), g.const([1]))
        logits = g.op("Add", logits, g.op("Mul", hit, g.op("OneHot", g.op("Unsqueeze", following, g.const([0])), depth, values)))
    g.nodes.append(helper.make_node("Reshape", [logits, g.const([1, -1, size])], ["logits"]))

    cache_shape = [1, "cache_len", 1, 2]
    g.save(path, [tensor("audio_features", TensorProto.FLOAT, [1, "audio_len", 2]),
                  tensor("input_ids", TensorProto.INT64, [1, "seq"]),
                  tensor("attention_mask", TensorProto.INT64, [1, "seq"]),
                  tensor("cache_position", TensorProto.INT64, ["seq"]),
                  tensor("cache_key_0", TensorProto.FLOAT, cache_shape),
                  tensor("cache_value_0", TensorProto.FLOAT, cache_shape)],
           [tensor("logits", TensorProto.FLOAT, [1, "seq", size]),
            tensor("key_delta_0", TensorProto.FLOAT, [1, "seq", 1, 2]),
            tensor("value_delta_0", TensorProto.FLOAT, [1, "seq", 1, 2])],
           weights=os.path.basename(path).replace(".onnx", ".weights"))


def main():
    out = sys.argv[1]
    os.makedirs(out, exist_ok=True)
    vocab = write_tokenizer(os.path.join(out, "tokenizer"))
    write_frontend(os.path.join(out, "conv_frontend.onnx"))
    write_encoder(os.path.join(out, "encoder.int4.onnx"))
    write_decoder(os.path.join(out, "decoder.int4.onnx"), vocab)


if __name__ == "__main__":
    main()
