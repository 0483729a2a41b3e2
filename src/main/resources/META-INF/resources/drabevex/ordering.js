/*
 * Sort ordering for the table tags. The sort icons of a heading column call toggleDesc or
 * toggleAsc once per field, then submitOrdering; these edit the hidden inputs <tableId>Order
 * (one per sorted field, in order) and <tableId>OrderCount of the form <tableId>Form that the
 * table tag writes, and submit it.
 */
var orderingStarted = {};

function setOrdering(tid, pos, value, multi) {
  var form = document.getElementById(tid + 'Form');
  var name = tid + 'Order';
  var inputs = form.querySelectorAll('input[name="' + name + '"]');
  var values = [];
  for (var i = 0; i < inputs.length; i++) {
    values.push(inputs[i].value);
    form.removeChild(inputs[i]);
  }
  // Without multi-column sorting the first call of a click drops the old order and each field of
  // the column follows; with it, a field takes its given position (1, 2, ...) or is appended.
  if (!multi && !orderingStarted[tid]) values = [];
  orderingStarted[tid] = true;
  if (!multi || pos < 1 || pos > values.length) values.push(value);
  else values[pos - 1] = value;
  for (var k = 0; k < values.length; k++) {
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = name;
    input.id = name + (k + 1);
    input.value = values[k];
    form.appendChild(input);
  }
  var countInput = document.getElementById(name + 'Count');
  if (!countInput) {
    countInput = document.createElement('input');
    countInput.type = 'hidden';
    countInput.name = countInput.id = name + 'Count';
    form.appendChild(countInput);
  }
  countInput.value = values.length;
}

function toggleDesc(tid, pos, field, multi) {
  setOrdering(tid, pos, field + ' desc', multi);
}

function toggleAsc(tid, pos, field, multi) {
  setOrdering(tid, pos, field, multi);
}

function submitOrdering(tid) {
  orderingStarted[tid] = false;
  // Submitted after the click's own navigation to "#", which would otherwise cancel it.
  var form = document.getElementById(tid + 'Form');
  setTimeout(function () { form.submit(); }, 0);
  return false;
}
