/*
 * Sort ordering for the table tags. The sort icons of a heading column call toggleDesc or
 * toggleAsc once per field, then submitOrdering; these edit the hidden inputs <tableId>Order
 * (one per sorted field, in order) and <tableId>OrderCount of the form <tableId>Form that the
 * table tag writes, and submit it.
 */
function setOrdering(tid, pos, value, multi) {
  var form = document.getElementById(tid + 'Form');
  var name = tid + 'Order';
  var inputs = form.querySelectorAll('input[name="' + name + '"]');
  var values = [];
  for (var i = 0; i < inputs.length; i++) {
    values.push(inputs[i].value);
    form.removeChild(inputs[i]);
  }
  // Without multi-column sorting only the fields of the clicked column (positions 1, 2, ...) stay.
  if (!multi) values.length = Math.min(values.length, pos - 1);
  var field = value.replace(/ desc$/, '');
  for (var j = values.length - 1; j >= 0; j--) {
    if (j != pos - 1 && values[j] !== undefined && values[j].replace(/ desc$/, '') == field) values.splice(j, 1);
  }
  values[pos - 1] = value;
  var count = 0;
  for (var k = 0; k < values.length; k++) {
    if (values[k] === undefined) continue;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = name;
    input.id = name + (++count);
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
  countInput.value = count;
}

function toggleDesc(tid, pos, field, multi) {
  setOrdering(tid, pos, field + ' desc', multi);
}

function toggleAsc(tid, pos, field, multi) {
  setOrdering(tid, pos, field, multi);
}

function submitOrdering(tid) {
  document.getElementById(tid + 'Form').submit();
  return false;
}
