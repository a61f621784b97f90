/**
 * Runs a trace program. TraceScripts sets __input (the call's arguments as JSON text) and
 * __maxFrames, evaluates the program, then calls __run(), which returns the frames the program
 * recorded as JSON text: each {"text", "line"?, "show": [pieces]}, the form TraceParser compiles.
 */
function __run() {
  if (typeof trace !== "function") throw new Error("It has no function trace(input, show).");
  const input = JSON.parse(__input);
  // The pieces in the picture, by id, in the order first shown: the same id replaces a piece
  // where it stands.
  const picture = new Map();
  // Each frame is written out when it is recorded, so it keeps the values of that step.
  const frames = [];

  /** Puts a piece in the picture: its kind, its id, what it holds under field, and the options. */
  function put(kind, id, field, data, options) {
    const piece = Object.assign({}, options, { kind: kind, id: String(id) });
    piece[field] = data;
    picture.set(piece.id, piece);
  }

  const values = (kind) => (id, data, options) => put(kind, id, "values", data, options);
  const items = (kind) => (id, data, options) => put(kind, id, "items", data, options);
  const show = {
    array: values("array"),
    stack: values("stack"),
    queue: values("queue"),
    row: items("row"),
    column: items("column"),
    group: items("group"),
    // vars takes no id: there is one of it.
    vars: (values, options) => put("vars", "vars", "values", values, options),
    grid: (id, rows, options) => put("grid", id, "rows", rows, options),
    cell: (id, value, options) => put("cell", id, "value", value, options),
    remove: (id) => picture.delete(String(id)),
    step: (text, options) => {
      if (frames.length >= __maxFrames) {
        throw new Error(`It called show.step more than ${__maxFrames} times: show fewer moves, or a smaller example.`);
      }
      const frame = { text: String(text), show: Array.from(picture.values()) };
      if (options && options.line != null) frame.line = options.line;
      frames.push(JSON.stringify(frame));
    },
  };

  trace(input, show);
  return `[${frames.join(",")}]`;
}
