# Searches a log4j log file written with the layout
# "%d{ISO8601} %p %t:%c: %m%n" (see log4j.properties). Implements the Java
# interface com.wellerix.server.web.cmf.logs.ServerLogSearcher; built by
# JythonObjectFactoryImpl with the log path, role id, host name and port as
# strings. Lines that do not start with a time stamp (stack traces) belong to
# the event before them.

import json
import re
import time as _time

from java.text import ParsePosition
from java.text import SimpleDateFormat
from com.wellerix.server.web.cmf.logs import ServerLogSearcher as _ServerLogSearcher

_LINE_RE = re.compile(
    r'^(\d{4}-\d\d-\d\d \d\d:\d\d:\d\d,\d{3}) (\w+) (.*?):(\S*): ?(.*)$',
    re.DOTALL)
_LEVELS = ['TRACE', 'DEBUG', 'INFO', 'WARN', 'ERROR', 'FATAL']
_BACKWARD = ('backward', 'backwards', 'prev', 'previous', 'before', 'up')


def _level_rank(level):
  if level is None:
    return 0
  level = str(level).upper()
  if level in _LEVELS:
    return _LEVELS.index(level)
  return 0


class ServerLogSearcher(_ServerLogSearcher):

  def __init__(self, path, roleId, host, port):
    self.path = path
    try:
      self.roleId = long(roleId)
    except ValueError:
      self.roleId = 0
    self.host = host
    try:
      self.port = int(port)
    except ValueError:
      self.port = 0

  def _parse_time(self, stamp):
    # log4j writes ISO8601 in the JVM's default time zone.
    fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS")
    date = fmt.parse(stamp, ParsePosition(0))
    if date is None:
      return None
    return date.getTime()

  def _events(self):
    """Yields (offset, raw text, parsed fields) for each event of the file."""
    f = open(self.path, 'rb')
    try:
      offset = 0
      start = None
      raw = []
      for line in f:
        if _LINE_RE.match(line.rstrip('\r\n')):
          if start is not None:
            yield self._make(start, raw)
          start = offset
          raw = [line]
        elif start is not None:
          raw.append(line)
        offset += len(line)
      if start is not None:
        yield self._make(start, raw)
    finally:
      f.close()

  def _make(self, offset, raw):
    text = ''.join(raw)
    body = text.rstrip('\r\n')
    m = _LINE_RE.match(body)
    event = {
      'time': self._parse_time(m.group(1)),
      'loglevel': m.group(2),
      'source': m.group(4),
      'message': (m.group(3) + ':' + m.group(4) + ': ' + m.group(5))
          .decode('utf-8', 'replace'),
      'offset': offset,
      'path': self.path,
      'roleId': self.roleId,
      'host': self.host,
      'port': self.port,
    }
    return (offset, text, event)

  def _result(self, events, start, end, begun):
    return json.dumps({
      'start': start,
      'end': end,
      'host': self.host,
      'port': self.port,
      'success': True,
      'events': events,
      'messages': [],
      'cost': {'time': _time.time() - begun, 'num': 1,
               'cpu': {'user': 0.0, 'system': 0.0},
               'io': {'read': {'count': 0, 'bytes': 0},
                      'write': {'count': 0, 'bytes': 0}}},
    })

  def searchServerLog(self, startTime, endTime, logLevel, query, maxResults,
                      raw):
    """Events from startTime to endTime (millis) of at least logLevel whose
    text holds query, at most maxResults of them. The caller passes the level
    before the query. Returns LogSearchEvents JSON, or with raw the matching
    log text itself."""
    begun = _time.time()
    minimum = _level_rank(logLevel)
    if query is not None:
      query = query.encode('utf-8')
    found = []
    for offset, text, event in self._events():
      if len(found) >= maxResults:
        break
      t = event['time']
      if t is None or t < startTime or t > endTime:
        continue
      if _level_rank(event['loglevel']) < minimum:
        continue
      if query and query not in text:
        continue
      found.append((text, event))
    if raw:
      return ''.join([text for text, event in found]).decode('utf-8', 'replace')
    return self._result([event for text, event in found], startTime, endTime,
                        begun)

  def getServerLog(self, offset, direction, numEvents):
    """numEvents events from byte offset onward, or the ones before it when
    direction points backward; with no offset the last ones of the file.
    Returns LogSearchEvents JSON."""
    begun = _time.time()
    numEvents = int(numEvents)
    backward = direction is not None and str(direction).lower() in _BACKWARD
    found = []
    for off, text, event in self._events():
      if offset is None or (backward and off < offset):
        found.append(event)
        if len(found) > numEvents:
          found.pop(0)
      elif backward:
        break
      elif off >= offset:
        if len(found) >= numEvents:
          break
        found.append(event)
    start = end = None
    if found:
      start = found[0]['time']
      end = found[-1]['time']
    return self._result(found, start, end, begun)
